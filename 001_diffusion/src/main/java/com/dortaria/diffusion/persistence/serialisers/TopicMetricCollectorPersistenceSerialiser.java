package com.dortaria.diffusion.persistence.serialisers;

import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricCollectorImpl;

import net.jcip.annotations.Immutable;

/**
 * Stored form of a topic metric collector: its name, then its topic selector.
 */
@Immutable
public final class TopicMetricCollectorPersistenceSerialiser
    extends StringPairSerialiser<Metrics.TopicMetricCollector> {

    /** Constructor. */
    public TopicMetricCollectorPersistenceSerialiser() {
        super(Metrics.TopicMetricCollector::getName, Metrics.TopicMetricCollector::getTopicSelector,
            TopicMetricCollectorImpl::new);
    }
}
