package com.dortaria.diffusion.server.security.persistence.store.systemauthentication;

import com.dortaria.diffusion.server.security.persistence.passwords.PasswordSchemesImpl;

import java.util.Map;

import net.jcip.annotations.ThreadSafe;

/**
 * The system authentication store of a usage collector: it holds its model as the standard store does.
 */
@ThreadSafe
public final class UsageSystemAuthenticationStore extends SystemAuthenticationStoreImpl {

    /**
     * @param passwordSchemes the password schemes
     * @param usageConfiguration the licence's usage settings
     */
    public UsageSystemAuthenticationStore(PasswordSchemesImpl passwordSchemes, Map<String, String> usageConfiguration) {
    }
}
