package com.dortaria.diffusion.client.features.control.clients;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The security configuration: roles and the permissions they grant.
 */
public interface SecurityControl {

    /** The security configuration. */
    interface SecurityConfiguration {

        /** @return the roles given to anonymous sessions */
        Set<String> getRolesForAnonymousSessions();

        /** @return the roles given to named sessions */
        Set<String> getRolesForNamedSessions();

        /** @return the roles, by name */
        List<Role> getRoles();

        /** @return the paths that inherit no path permissions from above */
        Set<String> getIsolatedPaths();
    }

    /** A role. */
    interface Role {

        /** @return the name */
        String getName();

        /** @return the global permissions */
        Set<GlobalPermission> getGlobalPermissions();

        /** @return the path permissions where no path assignment applies */
        Set<PathPermission> getDefaultPathPermissions();

        /** @return the path permissions, by path */
        Map<String, Set<PathPermission>> getPathPermissions();

        /** @return the roles this role includes */
        Set<String> getIncludedRoles();

        /** @return the principal that locks the role, or null */
        String getLockingPrincipal();
    }
}
