package com.dortaria.diffusion.server.security.authentication;

/**
 * The authentication manager.
 */
public final class AuthenticationManager {
}
