package com.dortaria.diffusion.metrics.alerts;

import com.dortaria.diffusion.client.types.ErrorReport;

import java.io.Serializable;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The result of setting a metric alert: the specification's errors, none if the alert was set.
 */
@Immutable
public final class SetMetricAlertResult implements Serializable {
    private final List<ErrorReport> theErrors;

    /** Constructor. */
    public SetMetricAlertResult(List<ErrorReport> errors) {
        theErrors = List.copyOf(errors);
    }

    /** @return the errors, empty if the alert was set */
    public List<ErrorReport> getErrors() {
        return theErrors;
    }
}
