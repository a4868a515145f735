package com.dortaria.diffusion.api.internal.config;

/**
 * The configuration of client statistics.
 */
public final class ClientStatisticsConfigImpl {
}
