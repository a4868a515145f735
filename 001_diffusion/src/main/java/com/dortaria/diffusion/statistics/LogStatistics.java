package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.management.ManagementService;

/**
 * The log statistics.
 */
public final class LogStatistics {

    /** @param management registers the management beans */
    public void registerMBeans(ManagementService management) {
    }

    /** Listens to the metric registry. */
    public static final class MetricRegistryListener {
    }
}
