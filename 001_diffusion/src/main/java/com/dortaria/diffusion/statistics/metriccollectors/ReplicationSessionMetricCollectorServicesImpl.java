package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.clients.impl.ClientManagerImpl;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.persistence.file.SessionMetricCollectorFileStoreImpl;
import com.dortaria.diffusion.statistics.DiffusionMetricRegistry;

/**
 * The session metric collectors of a server in a cluster. They are kept as a standalone server
 * keeps them; they are not replicated.
 */
public final class ReplicationSessionMetricCollectorServicesImpl extends SessionMetricCollectorMatcherImpl {

    /**
     * @param sessionIndex indexes the local sessions
     * @param fileStore keeps the collectors
     * @param serverMetrics the server-wide session metrics
     * @param clients tells of sessions that connect
     * @param registry registers each collector's metrics
     */
    public ReplicationSessionMetricCollectorServicesImpl(
        SessionIndex sessionIndex,
        SessionMetricCollectorFileStoreImpl fileStore,
        SessionMetricsImpl serverMetrics,
        ClientManagerImpl clients,
        DiffusionMetricRegistry registry) {
        super(sessionIndex, fileStore, serverMetrics, clients, registry);
    }
}
