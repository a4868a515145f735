package com.dortaria.diffusion.metrics;

/**
 * The service metrics.
 */
public final class ServiceMetricsImpl {
}
