package com.dortaria.diffusion.metrics.alerts;

import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The server's metric alerts.
 */
@Immutable
public final class ListMetricAlertsResult {
    private final List<MetricAlert> theAlerts;

    /** Constructor. */
    public ListMetricAlertsResult(List<MetricAlert> alerts) {
        theAlerts = List.copyOf(alerts);
    }

    /** @return the alerts, in name order */
    public List<MetricAlert> getAlerts() {
        return theAlerts;
    }
}
