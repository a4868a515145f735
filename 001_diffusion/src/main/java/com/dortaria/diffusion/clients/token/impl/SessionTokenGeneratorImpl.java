package com.dortaria.diffusion.clients.token.impl;

/**
 * The session token generator.
 */
public final class SessionTokenGeneratorImpl {
}
