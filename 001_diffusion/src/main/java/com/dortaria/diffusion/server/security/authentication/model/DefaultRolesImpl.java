package com.dortaria.diffusion.server.security.authentication.model;

import com.dortaria.diffusion.server.security.persistence.model.security.SecurityModel;
import com.dortaria.diffusion.server.security.persistence.store.security.SecurityStore;

import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * The default roles of sessions, registered for the server's authentication: a session given no
 * roles takes the security store's default roles, those of named sessions or, for an anonymous
 * session (a null or empty principal), those of anonymous sessions.
 */
@Immutable
public final class DefaultRolesImpl {

    private final SecurityStore store;

    /** Constructor. */
    public DefaultRolesImpl(SecurityStore store) {
        this.store = store;
    }

    /** @return the roles, or the default roles of the principal if there are none */
    public Set<String> rolesOf(String principal, Set<String> roles) {
        if (!roles.isEmpty()) {
            return roles;
        }
        final SecurityModel model = store.getModel();
        return principal == null || principal.isEmpty() ?
            model.getDefaultAnonymousRoles() : model.getDefaultNamedRoles();
    }
}
