/*
 * An immutable value for the security configuration: the roles given to anonymous sessions and to
 * named sessions, the role definitions, and the isolated paths. Each is returned as the reference
 * the constructor received.
 */
package com.dortaria.diffusion.security.common;

import com.dortaria.diffusion.client.features.control.clients.SecurityControl;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * The security configuration.
 */
@Immutable
public final class SecurityConfigurationImpl implements SecurityControl.SecurityConfiguration, Serializable {

    private final Set<String> anonymousRoles;
    private final Set<String> namedRoles;
    /**
     * Roles keep the order of the list given. Nothing here checks that role names are unique, or
     * that the anonymous and named role names appear among the roles.
     */
    private final List<SecurityControl.Role> roles;
    private final Set<String> isolatedPaths;

    /**
     * Constructor.
     */
    public SecurityConfigurationImpl(Set<String> anonymousRoles, Set<String> namedRoles,
        List<SecurityControl.Role> roles, Set<String> isolatedPaths) {
        this.anonymousRoles = anonymousRoles;
        this.namedRoles = namedRoles;
        this.roles = roles;
        this.isolatedPaths = isolatedPaths;
    }

    @Override
    public Set<String> getRolesForAnonymousSessions() {
        return anonymousRoles;
    }

    @Override
    public Set<String> getRolesForNamedSessions() {
        return namedRoles;
    }

    @Override
    public List<SecurityControl.Role> getRoles() {
        return roles;
    }

    @Override
    public Set<String> getIsolatedPaths() {
        return isolatedPaths;
    }
}
