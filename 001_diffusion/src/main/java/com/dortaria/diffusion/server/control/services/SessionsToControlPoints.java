package com.dortaria.diffusion.server.control.services;

import net.jcip.annotations.Immutable;

/**
 * Resolves session scoped control registrations to control points.
 */
@Immutable
public final class SessionsToControlPoints {
}
