package com.dortaria.diffusion.api.internal.config;

/**
 * The configuration of the server's start and stop hooks.
 */
public final class HooksConfigImpl {
}
