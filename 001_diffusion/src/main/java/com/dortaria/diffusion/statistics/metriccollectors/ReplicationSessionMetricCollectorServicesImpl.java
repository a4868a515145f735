package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.persistence.file.SessionMetricCollectorFileStoreImpl;

/**
 * The session metric collectors of a server in a cluster. They are kept as a standalone server
 * keeps them; they are not replicated.
 */
public final class ReplicationSessionMetricCollectorServicesImpl extends SessionMetricCollectorMatcherImpl {

    /**
     * @param sessionIndex indexes the local sessions
     * @param fileStore keeps the collectors
     */
    public ReplicationSessionMetricCollectorServicesImpl(
        SessionIndex sessionIndex,
        SessionMetricCollectorFileStoreImpl fileStore) {
        super(sessionIndex, fileStore);
    }
}
