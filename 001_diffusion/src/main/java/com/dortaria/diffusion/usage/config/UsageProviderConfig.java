package com.dortaria.diffusion.usage.config;

import java.util.Map;

/**
 * The usage provider config.
 */
public final class UsageProviderConfig {

    /** @param configuration the licence's usage settings */
    public UsageProviderConfig(Map<String, String> configuration) {
    }
}
