/*
 * Keeps each measured entity's metrics in a concurrent map keyed by entity name, and tells every
 * listener of each registration and removal. A registration stores an unmodifiable copy and hands
 * that same copy to the listeners, so the stored map and the announced map always agree.
 */
package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.jcip.annotations.ThreadSafe;

/**
 * The server's metric registry.
 */
@ThreadSafe
public final class DiffusionMetricRegistryImpl implements DiffusionMetricRegistry {
    private final Map<MeasuredEntityName, Pair<RegistrationOptions, Map<String, LongMetric>>> theMetrics =
        new ConcurrentHashMap<>();
    private final List<Listener> theListeners = new CopyOnWriteArrayList<>();

    @Override
    public void register(MeasuredEntityName entity, Map<String, LongMetric> metrics, RegistrationOptions options) {
        // Map.copyOf rejects null keys or values, and cuts the stored map off from later changes
        // the caller makes.
        final Map<String, LongMetric> copy = Map.copyOf(metrics);
        theMetrics.put(entity, Pair.of(options, copy));
        theListeners.forEach(l -> l.onLongMetricsAdded(entity, copy, options));
    }

    @Override
    public void unregister(MeasuredEntityName entity) {
        final Pair<RegistrationOptions, Map<String, LongMetric>> removed = theMetrics.remove(entity);
        // Only an entity that was registered is announced as removed; unregistering an unknown
        // entity tells no one.
        if (removed != null) {
            theListeners.forEach(l -> l.onLongMetricsRemoved(entity, removed.getSecond()));
        }
    }

    @Override
    public void addListener(Listener listener) {
        theListeners.add(listener);
    }

    @Override
    public Map<MeasuredEntityName, Pair<RegistrationOptions, Map<String, LongMetric>>> getRegisteredMetrics() {
        // A HashMap copy, so callers may change it without touching the registry.
        return new HashMap<>(theMetrics);
    }
}
