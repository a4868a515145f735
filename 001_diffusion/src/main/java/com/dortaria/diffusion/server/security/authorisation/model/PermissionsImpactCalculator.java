package com.dortaria.diffusion.server.security.authorisation.model;

import com.dortaria.diffusion.server.security.persistence.model.security.SecurityModel;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Works out which sessions a change of permissions affects: those whose roles, with the roles they
 * include before or after the change, changed their path permissions or included roles, and every
 * session if the isolated paths changed.
 */
@Immutable
public final class PermissionsImpactCalculator {

    /** @return whether the change of the model may change what a session with the roles may read */
    public boolean affects(SecurityModel before, SecurityModel after, Set<String> roles) {
        if (!before.getIsolatedPaths().equals(after.getIsolatedPaths())) {
            return true;
        }
        final Set<String> all = new HashSet<>(before.getRoleHierarchy().closure(roles));
        all.addAll(after.getRoleHierarchy().closure(roles));
        return all.stream().anyMatch(role ->
            !Objects.equals(before.getDefaultPathAssignments().get(role), after.getDefaultPathAssignments().get(role)) ||
            !Objects.equals(before.getPathAssignments().get(role), after.getPathAssignments().get(role)) ||
            !Objects.equals(before.getRoleHierarchy().getRoleRelations().get(role),
                after.getRoleHierarchy().getRoleRelations().get(role)));
    }
}
