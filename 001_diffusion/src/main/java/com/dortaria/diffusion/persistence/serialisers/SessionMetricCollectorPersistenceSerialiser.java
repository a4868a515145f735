package com.dortaria.diffusion.persistence.serialisers;

import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricCollectorImpl;

import net.jcip.annotations.Immutable;

/**
 * Stored form of a session metric collector: its name, then its session filter.
 */
@Immutable
public final class SessionMetricCollectorPersistenceSerialiser
    extends StringPairSerialiser<Metrics.SessionMetricCollector> {

    /** Constructor. */
    public SessionMetricCollectorPersistenceSerialiser() {
        super(Metrics.SessionMetricCollector::getName, Metrics.SessionMetricCollector::getSessionFilter,
            SessionMetricCollectorImpl::new);
    }
}
