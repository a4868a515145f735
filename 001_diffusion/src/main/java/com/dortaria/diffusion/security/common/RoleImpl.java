/*
 * An immutable value for one role of the security configuration. It holds the role's permissions,
 * the roles it includes and its locking principal, and each getter returns the reference the
 * constructor received.
 */
package com.dortaria.diffusion.security.common;

import com.dortaria.diffusion.client.features.control.clients.SecurityControl;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * A role of the security configuration.
 */
@Immutable
public final class RoleImpl implements SecurityControl.Role, Serializable {

    private final String name;
    private final Set<GlobalPermission> global;
    private final Set<PathPermission> defaultPath;
    private final Map<String, Set<PathPermission>> paths;
    private final Set<String> included;
    private final String lockingPrincipal;

    /**
     * Constructor.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public RoleImpl(String name, Set<GlobalPermission> global, Set<PathPermission> defaultPath,
        Map<String, ? extends Set<PathPermission>> paths, Set<String> included, String lockingPrincipal) {
        this.name = name;
        this.global = global;
        this.defaultPath = defaultPath;
        // The raw cast lets a map whose values are any subtype of Set<PathPermission> be stored as
        // Map<String, Set<PathPermission>>. It is the reason the constructor suppresses the
        // unchecked and rawtypes warnings.
        this.paths = (Map) paths;
        this.included = included;
        this.lockingPrincipal = lockingPrincipal;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Set<GlobalPermission> getGlobalPermissions() {
        return global;
    }

    @Override
    public Set<PathPermission> getDefaultPathPermissions() {
        return defaultPath;
    }

    @Override
    public Map<String, Set<PathPermission>> getPathPermissions() {
        // Returns the map given to the constructor, keyed by path.
        return paths;
    }

    @Override
    public Set<String> getIncludedRoles() {
        return included;
    }

    @Override
    public String getLockingPrincipal() {
        return lockingPrincipal;
    }

    @Override
    public String toString() {
        // Joins the fields with single spaces in constructor order, and a null field prints as
        // null. For example, a role named ADMIN with no locking principal ends in " null".
        return name + " " + global + " " + defaultPath + " " + paths + " " + included + " " + lockingPrincipal;
    }
}
