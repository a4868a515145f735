package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.client.features.control.Metrics;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentSkipListMap;

import net.jcip.annotations.ThreadSafe;

/**
 * The topic metric collectors by name.
 */
@ThreadSafe
public final class TopicMetricCollectorIndexImpl {
    private final ConcurrentSkipListMap<String, Metrics.TopicMetricCollector> theCollectors = new ConcurrentSkipListMap<>();

    /** Adds or replaces a collector. */
    public void put(Metrics.TopicMetricCollector collector) {
        theCollectors.put(collector.getName(), collector);
    }

    /** @return true if there was a collector of the name */
    public boolean remove(String name) {
        return theCollectors.remove(name) != null;
    }

    /** @return the collectors, in name order */
    public List<Metrics.TopicMetricCollector> getCollectors() {
        return new ArrayList<>(theCollectors.values());
    }
}
