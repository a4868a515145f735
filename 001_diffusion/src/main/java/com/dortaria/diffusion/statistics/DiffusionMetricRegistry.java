package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * The server's long metrics, by measured entity and metric name.
 */
public interface DiffusionMetricRegistry {

    /** Adds or replaces the metrics of an entity, and tells the listeners. */
    void register(MeasuredEntityName entity, Map<String, LongMetric> metrics, RegistrationOptions options);

    /** Removes the metrics of an entity, if any, and tells the listeners. */
    void unregister(MeasuredEntityName entity);

    /** Adds a listener, told of each later registration. */
    void addListener(Listener listener);

    /** @return a snapshot of the metrics of each entity, with their registration options */
    Map<MeasuredEntityName, Pair<RegistrationOptions, Map<String, LongMetric>>> getRegisteredMetrics();

    /** How metrics were registered. */
    @Immutable
    final class RegistrationOptions {
        /** The options of a plain registration. */
        public static final RegistrationOptions DEFAULT = new RegistrationOptions();

        private RegistrationOptions() {
        }
    }

    /** Told of registrations. */
    interface Listener {
        /** An entity's metrics were registered. */
        void onLongMetricsAdded(MeasuredEntityName entity, Map<String, LongMetric> metrics, RegistrationOptions options);

        /** An entity's metrics were removed. */
        void onLongMetricsRemoved(MeasuredEntityName entity, Map<String, LongMetric> metrics);
    }
}
