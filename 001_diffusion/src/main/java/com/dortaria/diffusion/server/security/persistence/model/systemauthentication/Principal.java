package com.dortaria.diffusion.server.security.persistence.model.systemauthentication;

import java.util.Optional;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * A principal known to system authentication.
 */
@Immutable
public final class Principal {

    private final String name;
    private final Set<String> roles;
    private final String lockingPrincipal;

    Principal(String name, Set<String> roles, String lockingPrincipal) {
        this.name = name;
        this.roles = Set.copyOf(roles);
        this.lockingPrincipal = lockingPrincipal;
    }

    /** @return the name */
    public String getName() {
        return name;
    }

    /** @return the roles */
    public Set<String> getRoles() {
        return roles;
    }

    /** @return the principal that locks this one, if any */
    public Optional<String> getLockingPrincipal() {
        return Optional.ofNullable(lockingPrincipal);
    }
}
