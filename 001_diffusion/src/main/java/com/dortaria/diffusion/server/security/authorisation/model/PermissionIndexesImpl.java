package com.dortaria.diffusion.server.security.authorisation.model;

import net.jcip.annotations.Immutable;

/**
 * Indexes of the permissions that the security store grants.
 */
@Immutable
public final class PermissionIndexesImpl {
}
