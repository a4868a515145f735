/*
 * An immutable value that pairs a collector name with its session filter text, stored as given.
 * The filter is not parsed here, and toString shows the pair as "name: filter".
 */
package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.client.features.control.Metrics;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * A session metric collector: a name and a session filter.
 */
@Immutable
public final class SessionMetricCollectorImpl implements Metrics.SessionMetricCollector, Serializable {
    private final String theName;
    /**
     * Kept as unparsed text; the matcher parses it when the collector is put and rejects it there
     * if it fails.
     */
    private final String theSessionFilter;

    /** Constructor. */
    public SessionMetricCollectorImpl(String name, String sessionFilter) {
        theName = name;
        theSessionFilter = sessionFilter;
    }

    @Override
    public String getName() {
        return theName;
    }

    @Override
    public String getSessionFilter() {
        return theSessionFilter;
    }

    @Override
    public String toString() {
        return theName + ": " + theSessionFilter;
    }
}
