package com.dortaria.diffusion.statistics.prometheus;

import com.dortaria.diffusion.statistics.DiffusionMetricRegistry;
import com.dortaria.diffusion.statistics.LongMetric;
import com.dortaria.diffusion.statistics.MeasuredEntityName;
import com.dortaria.repackaged.picocontainer.Startable;

import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.ThreadSafe;

/**
 * The server metric exports: while started, the collector registry reads each exported long metric
 * as the gauge {@code diffusion_<entity class>_<metric name>}, labelled with its entity's dimensions.
 * It describes no names, so the registry asks it whatever names a request filters on, and servers
 * in one JVM never clash.
 */
@ThreadSafe
public final class ServerMetricExports extends Collector implements Collector.Describable, Startable {
    private final Map<MeasuredEntityName, Map<String, LongMetric>> theMetrics = new ConcurrentHashMap<>();
    private final CollectorRegistry theRegistry;

    /** Constructor. */
    public ServerMetricExports(CollectorRegistry registry) {
        theRegistry = registry;
    }

    @Override
    public void start() {
        theRegistry.register(this);
    }

    @Override
    public void stop() {
        theRegistry.unregister(this);
    }

    @Override
    public List<MetricFamilySamples> describe() {
        return List.of();
    }

    @Override
    public List<MetricFamilySamples> collect() {
        final Map<String, List<MetricFamilySamples.Sample>> families = new TreeMap<>();
        theMetrics.forEach((entity, metrics) -> {
            final Map<String, String> labels = new TreeMap<>(entity.getDimensionLabels());
            metrics.forEach((name, metric) -> {
                final String family = sanitizeMetricName("diffusion_" + entity.getEntityClass() + "_" + name);
                families.computeIfAbsent(family, f -> new ArrayList<>()).add(new MetricFamilySamples.Sample(family,
                    new ArrayList<>(labels.keySet()), new ArrayList<>(labels.values()), metric.longValue()));
            });
        });
        final List<MetricFamilySamples> result = new ArrayList<>();
        families.forEach((family, samples) ->
            result.add(new MetricFamilySamples(family, Type.GAUGE, "Server metric " + family, samples)));
        return result;
    }

    /** Exports the metrics registered with the server's metric registry, and no more those removed. */
    @ThreadSafe
    public static final class RegistryListener implements DiffusionMetricRegistry.Listener, Startable {
        private final DiffusionMetricRegistry theRegistry;
        private final ServerMetricExports theExports;

        /** Constructor. */
        public RegistryListener(DiffusionMetricRegistry registry, ServerMetricExports exports) {
            theRegistry = registry;
            theExports = exports;
        }

        @Override
        public void start() {
            theRegistry.addListener(this);
            theRegistry.getRegisteredMetrics().forEach((entity, metrics) ->
                theExports.theMetrics.putIfAbsent(entity, metrics.getSecond()));
        }

        @Override
        public void stop() {
            // The registry goes with the server.
        }

        @Override
        public void onLongMetricsAdded(
            MeasuredEntityName entity, Map<String, LongMetric> metrics, DiffusionMetricRegistry.RegistrationOptions options) {
            theExports.theMetrics.put(entity, metrics);
        }

        @Override
        public void onLongMetricsRemoved(MeasuredEntityName entity, Map<String, LongMetric> metrics) {
            theExports.theMetrics.remove(entity, metrics);
        }
    }
}
