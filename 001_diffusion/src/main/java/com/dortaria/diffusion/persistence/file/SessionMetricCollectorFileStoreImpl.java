/*
 * Keeps session metric collectors in session-metric-collectors.store, each stored as its name and
 * session filter by SessionMetricCollectorPersistenceSerialiser and looked up by the collector's
 * name.
 */
package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.persistence.serialisers.SessionMetricCollectorPersistenceSerialiser;
import com.dortaria.diffusion.server.start.Directories;

import net.jcip.annotations.ThreadSafe;

/**
 * The stored session metric collectors, keyed by name.
 */
@ThreadSafe
public final class SessionMetricCollectorFileStoreImpl extends AbstractFileStore<Metrics.SessionMetricCollector> {

    /** Constructor. */
    public SessionMetricCollectorFileStoreImpl(
        Directories directories, SessionMetricCollectorPersistenceSerialiser serialiser) {
        super(directories, "session-metric-collectors.store", serialiser, Metrics.SessionMetricCollector::getName);
    }
}
