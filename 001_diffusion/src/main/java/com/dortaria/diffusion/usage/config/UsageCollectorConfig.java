package com.dortaria.diffusion.usage.config;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * The usage collector config: the principal and password its providers connect with, read from the licence's
 * {@code usage.principal} and {@code usage.password}.
 */
@Immutable
public final class UsageCollectorConfig {
    private final String thePrincipal;
    private final String thePassword;

    /** @param configuration the licence's usage settings */
    public UsageCollectorConfig(Map<String, String> configuration) {
        thePrincipal = configuration.getOrDefault("principal", "usage-provider");
        thePassword = configuration.getOrDefault("password", "");
    }

    /** @return the principal of the providers */
    public String getPrincipal() {
        return thePrincipal;
    }

    /** @return the password of the providers */
    public String getPassword() {
        return thePassword;
    }
}
