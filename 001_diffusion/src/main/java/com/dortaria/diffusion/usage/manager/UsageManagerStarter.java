package com.dortaria.diffusion.usage.manager;

/**
 * The usage manager starter.
 */
public final class UsageManagerStarter {

    /** @param manager the collector manager */
    public UsageManagerStarter(UsageCollectorManager manager) {
    }

    /** @param manager the provider manager */
    public UsageManagerStarter(UsageProviderManager manager) {
    }
}
