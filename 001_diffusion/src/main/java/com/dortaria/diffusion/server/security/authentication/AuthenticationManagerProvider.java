package com.dortaria.diffusion.server.security.authentication;

import com.dortaria.repackaged.picocontainer.injectors.ProviderAdapter;

/**
 * The authentication manager provider.
 */
public final class AuthenticationManagerProvider extends ProviderAdapter {

    /** @return the authentication manager */
    public AuthenticationManager provide() {
        return new AuthenticationManager();
    }
}
