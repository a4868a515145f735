package com.dortaria.diffusion.statistics;

import java.io.Serializable;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * A request for the server's Prometheus metrics.
 */
@Immutable
public final class SerializableMetricsRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Set<String> theNames;

    /**
     * Constructor.
     *
     * @param names the names of the samples wanted; empty for all
     */
    public SerializableMetricsRequest(Set<String> names) {
        theNames = Set.copyOf(names);
    }

    /** @return the names of the samples wanted; empty for all */
    public Set<String> getNames() {
        return theNames;
    }
}
