package com.dortaria.diffusion.statistics;

import io.prometheus.client.Collector;
import io.prometheus.client.Collector.MetricFamilySamples;
import io.prometheus.client.Collector.MetricFamilySamples.Sample;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

/**
 * The metric families, with their samples, that answer a {@link SerializableMetricsRequest}. The metrics library's
 * families are not serialisable: the result is written as their names, types, help texts and samples.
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

    private Object writeReplace() {
        return new Written(theFamilies.stream().map(family -> new Object[] {family.name, family.unit,
            family.type.name(), family.help, family.samples.stream().map(sample -> new Object[] {sample.name,
                sample.labelNames, sample.labelValues, sample.value, sample.timestampMs})
                .collect(Collectors.toList())}).collect(Collectors.toList()));
    }

    /** The families as the JDK's types hold them. */
    private static final class Written implements Serializable {
        private final List<Object[]> families;

        Written(List<Object[]> families) {
            this.families = families;
        }

        @SuppressWarnings("unchecked")
        private Object readResolve() {
            return new MetricsResultImpl(families.stream().map(f -> new MetricFamilySamples((String) f[0],
                (String) f[1], Collector.Type.valueOf((String) f[2]), (String) f[3],
                ((List<Object[]>) f[4]).stream().map(v -> new Sample((String) v[0], (List<String>) v[1],
                    (List<String>) v[2], (Double) v[3], (Long) v[4])).collect(Collectors.toList())))
                .collect(Collectors.toList()));
        }
    }
}
