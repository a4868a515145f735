package com.dortaria.diffusion.api.internal.config;

/**
 * The configuration of security.
 */
public final class SecurityConfigImpl {

    private final SystemAuthenticationHandlerConfigImpl systemAuthenticationHandler =
        new SystemAuthenticationHandlerConfigImpl();

    /** @return the configuration of the system authentication handler */
    public SystemAuthenticationHandlerConfigImpl getSystemAuthenticationHandler() {
        return systemAuthenticationHandler;
    }
}
