package com.dortaria.diffusion.metrics.alerts;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A metric alert, as a request sets it: its name and the specification it is parsed from.
 */
@Immutable
public final class SetMetricAlertRequest implements Serializable {
    private final String theName;
    private final String theSpecification;

    /** Constructor. */
    public SetMetricAlertRequest(String name, String specification) {
        theName = name;
        theSpecification = specification;
    }

    /** @return the alert's name */
    public String getName() {
        return theName;
    }

    /** @return the alert's specification */
    public String getSpecification() {
        return theSpecification;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SetMetricAlertRequest && theName.equals(((SetMetricAlertRequest) o).theName) &&
            theSpecification.equals(((SetMetricAlertRequest) o).theSpecification);
    }

    @Override
    public int hashCode() {
        return Objects.hash(theName, theSpecification);
    }
}
