package com.dortaria.diffusion.server.security.persistence.store.systemauthentication;

import com.dortaria.diffusion.server.security.persistence.passwords.PasswordSchemesImpl;

import java.util.Map;

/**
 * The system authentication store of a usage collector.
 */
public final class UsageSystemAuthenticationStore {

    /**
     * @param passwordSchemes the password schemes
     * @param usageConfiguration the licence's usage settings
     */
    public UsageSystemAuthenticationStore(PasswordSchemesImpl passwordSchemes, Map<String, String> usageConfiguration) {
    }
}
