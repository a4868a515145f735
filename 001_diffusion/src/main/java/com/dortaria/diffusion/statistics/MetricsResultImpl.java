package com.dortaria.diffusion.statistics;

import io.prometheus.client.Collector.MetricFamilySamples;

import java.io.Serializable;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The metric families, with their samples, that answer a {@link SerializableMetricsRequest}.
 */
@Immutable
public final class MetricsResultImpl implements Serializable {
    private final List<MetricFamilySamples> theFamilies;

    /** Constructor. */
    public MetricsResultImpl(List<MetricFamilySamples> families) {
        theFamilies = List.copyOf(families);
    }

    /** @return the metric families */
    public List<MetricFamilySamples> getFamilies() {
        return theFamilies;
    }
}
