/*
 * Holds an immutable, serializable snapshot of the session metric collectors for passing between
 * parts of the server.
 */
package com.dortaria.diffusion.statistics.metriccollectors.service;

import com.dortaria.diffusion.client.features.control.Metrics;

import java.io.Serializable;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The session metric collectors.
 */
@Immutable
public final class SessionMetricCollectorList implements Serializable {
    private final List<Metrics.SessionMetricCollector> theCollectors;

    /** Constructor. */
    public SessionMetricCollectorList(List<Metrics.SessionMetricCollector> collectors) {
        // List.copyOf keeps later changes to the caller's list out of this snapshot. It throws
        // NullPointerException for a null list or a null element.
        theCollectors = List.copyOf(collectors);
    }

    /** @return the collectors */
    public List<Metrics.SessionMetricCollector> getCollectors() {
        return theCollectors;
    }
}
