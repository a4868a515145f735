package com.dortaria.diffusion.usage.manager;

/**
 * The null usage collector manager.
 */
public final class NullUsageCollectorManagerImpl implements UsageCollectorManager {
}
