/*
 * An immutable value for one system principal: its name, the roles assigned to it and its locking
 * principal. Each is returned as the reference the constructor received.
 */
package com.dortaria.diffusion.security.common;

import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl;

import java.io.Serializable;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * A principal of the system authentication configuration.
 */
@Immutable
public final class SystemPrincipalImpl implements SystemAuthenticationControl.SystemPrincipal, Serializable {

    private final String name;
    private final Set<String> roles;
    private final String lockingPrincipal;

    /**
     * Constructor.
     */
    public SystemPrincipalImpl(String name, Set<String> roles, String lockingPrincipal) {
        this.name = name;
        this.roles = roles;
        this.lockingPrincipal = lockingPrincipal;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Set<String> getAssignedRoles() {
        // The roles set is returned as given, so nothing here orders the role names or checks them
        // against the security configuration.
        return roles;
    }

    @Override
    public String getLockingPrincipal() {
        return lockingPrincipal;
    }
}
