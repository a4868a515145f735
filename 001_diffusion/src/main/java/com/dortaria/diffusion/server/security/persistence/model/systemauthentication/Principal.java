package com.dortaria.diffusion.server.security.persistence.model.systemauthentication;

import com.dortaria.diffusion.server.security.persistence.passwords.PasswordSchemesImpl;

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
    final String passwordHash;

    Principal(String name, Set<String> roles, String lockingPrincipal, String passwordHash) {
        this.name = name;
        this.roles = Set.copyOf(roles);
        this.lockingPrincipal = lockingPrincipal;
        this.passwordHash = passwordHash;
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

    /** @return whether the password is this principal's; false if it has none */
    public boolean hasPassword(String password) {
        return PasswordSchemesImpl.verify(password, passwordHash);
    }
}
