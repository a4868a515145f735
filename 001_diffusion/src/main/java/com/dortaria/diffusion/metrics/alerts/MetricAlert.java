package com.dortaria.diffusion.metrics.alerts;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A metric alert: its name and the specification it was parsed from.
 */
@Immutable
public final class MetricAlert {
    private final String theName;
    private final String theSpecification;

    /** Constructor. */
    public MetricAlert(String name, String specification) {
        theName = name;
        theSpecification = specification;
    }

    /** @return the name */
    public String getName() {
        return theName;
    }

    /** @return the specification */
    public String getSpecification() {
        return theSpecification;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MetricAlert && theName.equals(((MetricAlert) o).theName) &&
            theSpecification.equals(((MetricAlert) o).theSpecification);
    }

    @Override
    public int hashCode() {
        return Objects.hash(theName, theSpecification);
    }
}
