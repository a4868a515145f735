package com.dortaria.diffusion.statistics.prometheus;

/**
 * The Prometheus integration.
 */
public final class PrometheusIntegration {
}
