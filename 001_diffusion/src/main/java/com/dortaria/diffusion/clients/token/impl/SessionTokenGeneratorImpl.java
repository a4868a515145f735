package com.dortaria.diffusion.clients.token.impl;

import com.dortaria.diffusion.clients.token.SessionToken;

import java.security.SecureRandom;

import net.jcip.annotations.ThreadSafe;

/**
 * The session token generator: each token is 24 random bytes.
 */
@ThreadSafe
public final class SessionTokenGeneratorImpl {
    private final SecureRandom random = new SecureRandom();

    /** @return a new token */
    public SessionToken generate() {
        final byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return new SessionToken(bytes);
    }
}
