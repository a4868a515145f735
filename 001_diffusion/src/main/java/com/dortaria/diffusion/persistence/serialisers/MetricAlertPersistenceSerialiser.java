package com.dortaria.diffusion.persistence.serialisers;

import com.dortaria.diffusion.metrics.alerts.SetMetricAlertRequest;

import net.jcip.annotations.Immutable;

/**
 * Stored form of a metric alert: its name, then its specification.
 */
@Immutable
public final class MetricAlertPersistenceSerialiser extends StringPairSerialiser<SetMetricAlertRequest> {

    /** Constructor. */
    public MetricAlertPersistenceSerialiser() {
        super(SetMetricAlertRequest::getName, SetMetricAlertRequest::getSpecification, SetMetricAlertRequest::new);
    }
}
