/*
 * Keeps topic metric collectors in topic-metric-collectors.store through
 * TopicMetricCollectorPersistenceSerialiser, with each entry looked up by the collector's name.
 */
package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.persistence.serialisers.TopicMetricCollectorPersistenceSerialiser;
import com.dortaria.diffusion.server.start.Directories;

import net.jcip.annotations.ThreadSafe;

/**
 * The stored topic metric collectors, keyed by name.
 */
@ThreadSafe
public final class TopicMetricCollectorFileStoreImpl extends AbstractFileStore<Metrics.TopicMetricCollector> {

    /** Constructor. */
    public TopicMetricCollectorFileStoreImpl(
        Directories directories, TopicMetricCollectorPersistenceSerialiser serialiser) {
        super(directories, "topic-metric-collectors.store", serialiser, Metrics.TopicMetricCollector::getName);
    }
}
