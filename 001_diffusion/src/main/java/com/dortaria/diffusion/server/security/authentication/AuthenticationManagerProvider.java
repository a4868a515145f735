package com.dortaria.diffusion.server.security.authentication;

import com.dortaria.diffusion.clients.impl.Reauthenticator;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.server.security.authentication.model.DefaultRolesImpl;
import com.dortaria.diffusion.server.security.persistence.store.systemauthentication.SystemAuthenticationStore;

import com.dortaria.repackaged.picocontainer.injectors.ProviderAdapter;

/**
 * Provides the {@link AuthenticationManager} of the system authentication store; it is the
 * server's {@link Reauthenticator}.
 */
public final class AuthenticationManagerProvider extends ProviderAdapter {

    /** @return the authentication manager */
    public AuthenticationManager provide(SystemAuthenticationStore store, ControlRegistry controls,
        DefaultRolesImpl defaultRoles) {
        return new AuthenticationManager(store, controls, defaultRoles);
    }
}
