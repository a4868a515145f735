package com.dortaria.diffusion.service;

import com.dortaria.diffusion.metrics.alerts.MetricAlert;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentSkipListMap;

import net.jcip.annotations.ThreadSafe;

/**
 * Holds the server's current metric alerts by name.
 */
@ThreadSafe
public final class MetricAlertManager {
    private final ConcurrentSkipListMap<String, MetricAlert> theAlerts = new ConcurrentSkipListMap<>();

    /**
     * Sets an alert.
     *
     * @return the alert it replaced, or null
     */
    public MetricAlert put(MetricAlert alert) {
        return theAlerts.put(alert.getName(), alert);
    }

    /**
     * Removes an alert.
     *
     * @return the alert removed, or null if the name was unknown
     */
    public MetricAlert remove(String name) {
        return theAlerts.remove(name);
    }

    /** @return the alerts, in name order */
    public List<MetricAlert> getAlerts() {
        return new ArrayList<>(theAlerts.values());
    }
}
