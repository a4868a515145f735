package com.dortaria.diffusion.server.security.authentication;

import net.jcip.annotations.Immutable;

/**
 * Makes the authenticators of client sessions on a server without replication.
 */
@Immutable
public final class ClientAuthenticatorFactoryImpl {
}
