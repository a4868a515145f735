package com.dortaria.diffusion.metrics.alerts;

import java.io.Serializable;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The server's metric alerts.
 */
@Immutable
public final class ListMetricAlertsResult implements Serializable {
    private final List<SetMetricAlertRequest> theAlerts;

    /** Constructor. */
    public ListMetricAlertsResult(List<SetMetricAlertRequest> alerts) {
        theAlerts = List.copyOf(alerts);
    }

    /** @return the alerts, in name order */
    public List<SetMetricAlertRequest> getAlerts() {
        return theAlerts;
    }
}
