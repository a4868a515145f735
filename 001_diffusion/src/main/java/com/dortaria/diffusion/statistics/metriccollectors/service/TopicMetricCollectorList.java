/*
 * Holds an immutable, serializable snapshot of the topic metric collectors, in the order given.
 */
package com.dortaria.diffusion.statistics.metriccollectors.service;

import com.dortaria.diffusion.client.features.control.Metrics;

import java.io.Serializable;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The topic metric collectors.
 */
@Immutable
public final class TopicMetricCollectorList implements Serializable {
    private final List<Metrics.TopicMetricCollector> theCollectors;

    /** Constructor. */
    public TopicMetricCollectorList(List<Metrics.TopicMetricCollector> collectors) {
        // The copy detaches the snapshot from the caller's list. A null list or null element
        // throws NullPointerException.
        theCollectors = List.copyOf(collectors);
    }

    /** @return the collectors */
    public List<Metrics.TopicMetricCollector> getCollectors() {
        return theCollectors;
    }
}
