package com.dortaria.diffusion.server.security.persistence.store.systemauthentication;

/**
 * The usage system authentication store.
 */
public final class UsageSystemAuthenticationStore {
}
