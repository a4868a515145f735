package com.dortaria.diffusion.server.security.persistence.passwords;

import net.jcip.annotations.Immutable;

/**
 * The password schemes of the system authentication store.
 */
@Immutable
public final class PasswordSchemesImpl {
}
