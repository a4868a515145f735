package com.dortaria.diffusion.statistics;

import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Names something measured: its class (for example "server" or "topic") and the labels that tell
 * it from others of its class, none for the server itself.
 */
@Immutable
public final class MeasuredEntityName {
    private final String theEntityClass;
    private final Map<String, String> theDimensionLabels;

    /** Constructor. */
    public MeasuredEntityName(String entityClass, Map<String, String> dimensionLabels) {
        theEntityClass = entityClass;
        theDimensionLabels = Map.copyOf(dimensionLabels);
    }

    /** @return the entity class */
    public String getEntityClass() {
        return theEntityClass;
    }

    /** @return the dimension labels */
    public Map<String, String> getDimensionLabels() {
        return theDimensionLabels;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MeasuredEntityName && theEntityClass.equals(((MeasuredEntityName) o).theEntityClass) &&
            theDimensionLabels.equals(((MeasuredEntityName) o).theDimensionLabels);
    }

    @Override
    public int hashCode() {
        return Objects.hash(theEntityClass, theDimensionLabels);
    }

    @Override
    public String toString() {
        return theEntityClass + theDimensionLabels;
    }
}
