package com.dortaria.diffusion.server.security.authorisation.model;

import net.jcip.annotations.Immutable;

/**
 * Works out which sessions a change of permissions affects.
 */
@Immutable
public final class PermissionsImpactCalculator {
}
