package com.dortaria.diffusion.server.security.authorisation.model;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;

/**
 * Decides whether a principal, through its roles, holds permissions. An implementation grants
 * everything to {@link CurrentPrincipal#NO_AUTHENTICATED_PRINCIPAL}, the server's own calls.
 */
public interface Authorisation {

    /**
     * @param principal the principal
     * @param permissions the permissions required
     * @return whether the principal holds all of them
     */
    boolean hasGlobalAccess(AuthenticatedPrincipal principal, ImmutableEnumSet<GlobalPermission> permissions);

    /**
     * @param principal the principal
     * @param permissions the permissions required
     * @param path the topic path
     * @return whether the principal holds all of them at the path
     */
    boolean hasPathAccess(AuthenticatedPrincipal principal, ImmutableEnumSet<PathPermission> permissions, String path);
}
