package com.dortaria.diffusion.api.internal.config;

/**
 * The configuration of the server's thread pools.
 */
public final class ThreadsConfigImpl {
}
