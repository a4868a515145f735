package com.dortaria.diffusion.api.internal.config;

/**
 * The configuration of the system authentication handler.
 */
public final class SystemAuthenticationHandlerConfigImpl {
}
