package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.utils.tuple.Pair;

import java.io.Serializable;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The server's own metrics: each entity class with its metric names, and the values in the same
 * order.
 */
@Immutable
public final class ServerMetrics implements Serializable {
    private final List<Pair<String, List<String>>> theEntities;
    private final List<long[]> theValues;

    /** Constructor. */
    public ServerMetrics(List<Pair<String, List<String>>> entities, List<long[]> values) {
        theEntities = entities;
        theValues = values;
    }

    /** @return each entity class with the names of its metrics */
    public List<Pair<String, List<String>>> getEntities() {
        return theEntities;
    }

    /** @return the values of each entity class's metrics, in name order */
    public List<long[]> getValues() {
        return theValues;
    }
}
