package com.dortaria.diffusion.server.security.persistence.store.security;

/**
 * The usage security store.
 */
public final class UsageSecurityStore {
}
