/*
 * When the server starts, adds the server-metrics supplier as a listener of the metric registry,
 * so it hears of registrations and removals from then on. Stop leaves it attached.
 */
package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.statistics.metrics.service.GetServerMetricsService.ServerMetricsSupplier;
import com.dortaria.repackaged.picocontainer.Startable;

/**
 * Adds the server's metric registry listeners to the registry when the server starts.
 */
public final class MetricRegistryListenerService implements Startable {
    private final DiffusionMetricRegistry registry;
    private final ServerMetricsSupplier serverMetrics;

    /** Constructor. */
    public MetricRegistryListenerService(DiffusionMetricRegistry registry, ServerMetricsSupplier serverMetrics) {
        this.registry = registry;
        this.serverMetrics = serverMetrics;
    }

    @Override
    public void start() {
        // The registry does not replay earlier registrations to a new listener.
        registry.addListener(serverMetrics);
    }

    @Override
    public void stop() {
    }
}
