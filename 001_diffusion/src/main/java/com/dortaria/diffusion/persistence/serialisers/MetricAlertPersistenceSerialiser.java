package com.dortaria.diffusion.persistence.serialisers;

import com.dortaria.diffusion.metrics.alerts.MetricAlert;

import net.jcip.annotations.Immutable;

/**
 * Stored form of a metric alert: its name, then its specification.
 */
@Immutable
public final class MetricAlertPersistenceSerialiser extends StringPairSerialiser<MetricAlert> {

    /** Constructor. */
    public MetricAlertPersistenceSerialiser() {
        super(MetricAlert::getName, MetricAlert::getSpecification, MetricAlert::new);
    }
}
