package com.dortaria.diffusion.service;

import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.metrics.alerts.ListMetricAlertsResult;
import com.dortaria.diffusion.metrics.alerts.SetMetricAlertResult;

import java.util.concurrent.CompletionStage;

/**
 * Manages the server's metric alerts. Callers check permissions.
 */
public interface MetricAlertServices {

    /** @return every alert, in name order */
    CompletionStage<ListMetricAlertsResult> listMetricAlerts();

    /**
     * Creates or replaces an alert.
     *
     * @return the specification's errors, none if the alert was set
     */
    CompletionStage<SetMetricAlertResult> setMetricAlert(SessionDescription session, String name, String specification);

    /** Removes an alert; an unknown name is ignored. */
    CompletionStage<Void> removeMetricAlert(SessionDescription session, String name);
}
