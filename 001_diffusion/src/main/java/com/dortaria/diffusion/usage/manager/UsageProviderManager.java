package com.dortaria.diffusion.usage.manager;

/**
 * Manages the provision of usage.
 */
public interface UsageProviderManager {
}
