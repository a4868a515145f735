package com.dortaria.diffusion.service;

import com.dortaria.diffusion.metrics.alerts.SetMetricAlertRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentSkipListMap;

import net.jcip.annotations.ThreadSafe;

/**
 * Holds the server's current metric alerts by name.
 */
@ThreadSafe
public final class MetricAlertManager {
    private final ConcurrentSkipListMap<String, SetMetricAlertRequest> theAlerts = new ConcurrentSkipListMap<>();

    /**
     * Sets an alert.
     *
     * @return the alert it replaced, or null
     */
    public SetMetricAlertRequest put(SetMetricAlertRequest alert) {
        return theAlerts.put(alert.getName(), alert);
    }

    /**
     * Removes an alert.
     *
     * @return the alert removed, or null if the name was unknown
     */
    public SetMetricAlertRequest remove(String name) {
        return theAlerts.remove(name);
    }

    /** @return the alerts, in name order */
    public List<SetMetricAlertRequest> getAlerts() {
        return new ArrayList<>(theAlerts.values());
    }
}
