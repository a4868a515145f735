package com.dortaria.diffusion.server.security.authentication.model;

import net.jcip.annotations.Immutable;

/**
 * The default roles of sessions, registered for the server's authentication.
 */
@Immutable
public final class DefaultRolesImpl {
}
