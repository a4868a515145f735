package com.dortaria.diffusion.statistics.metriccollectors;

/**
 * The MXBean of the metric collectors.
 */
public final class MetricCollectorsMXBeanImpl {
}
