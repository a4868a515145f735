/*
 * Answers metric requests synchronously from the collector registry. An empty name set returns
 * every metric family; otherwise the registry's filter picks families by name. The returned future
 * is already complete.
 */
package com.dortaria.diffusion.service;

import com.dortaria.diffusion.statistics.MetricsResultImpl;
import com.dortaria.diffusion.statistics.SerializableMetricsRequest;

import io.prometheus.client.CollectorRegistry;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.ThreadSafe;

/**
 * Reads the Prometheus metrics of this server from its collector registry.
 */
@ThreadSafe
public class PrometheusMetricsServicesImpl implements PrometheusMetricsServices {
    private final CollectorRegistry theRegistry;

    /** Constructor. */
    public PrometheusMetricsServicesImpl(CollectorRegistry registry) {
        theRegistry = registry;
    }

    @Override
    public CompletionStage<MetricsResultImpl> fetchMetrics(SerializableMetricsRequest request) {
        // Collections.list drains the registry's enumeration into a list, so the result holds the
        // samples as they were at the call.
        return CompletableFuture.completedFuture(new MetricsResultImpl(Collections.list(request.getNames().isEmpty() ?
            theRegistry.metricFamilySamples() : theRegistry.filteredMetricFamilySamples(request.getNames()))));
    }
}
