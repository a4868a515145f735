package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.utils.tuple.Pair;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * The metrics of every entity of a class: the metric names, and each entity's dimension labels
 * with its values in name order (0 where it lacks a metric).
 */
@Immutable
public final class MeasuredEntityClassMetrics implements Serializable {
    private final List<String> theNames;
    private final List<Pair<Map<String, String>, long[]>> theEntities;

    /** Constructor. */
    public MeasuredEntityClassMetrics(List<String> names, List<Pair<Map<String, String>, long[]>> entities) {
        theNames = names;
        theEntities = entities;
    }

    /** @return the metric names, sorted */
    public List<String> getNames() {
        return theNames;
    }

    /** @return each entity's dimension labels and values */
    public List<Pair<Map<String, String>, long[]>> getEntities() {
        return theEntities;
    }
}
