package com.dortaria.diffusion.usage.manager;

/**
 * Manages the collection of usage.
 */
public interface UsageCollectorManager {
}
