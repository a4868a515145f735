package com.dortaria.diffusion.usage.config;

import java.util.Map;

/**
 * The usage collector config.
 */
public final class UsageCollectorConfig {

    /** @param configuration the licence's usage settings */
    public UsageCollectorConfig(Map<String, String> configuration) {
    }
}
