package com.dortaria.diffusion.statistics.collectors;

/**
 * The server statistics collector.
 */
public final class ServerStatisticsCollectorImpl {
}
