package com.dortaria.diffusion.api.internal.config;

/**
 * The configuration of logging.
 */
public final class LoggingConfigImpl {
}
