package com.dortaria.diffusion.metrics.alerts;

import net.jcip.annotations.Immutable;

/**
 * A request to create or replace a metric alert.
 */
@Immutable
public final class SetMetricAlertRequest {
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
}
