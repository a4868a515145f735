package com.dortaria.diffusion.clustering.command;

import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.statistics.metrics.MetricsServicesImpl;
import com.dortaria.diffusion.statistics.metrics.service.MeasuredEntityClassMetricsCollator;

/**
 * The metrics services of a server in a cluster. They answer for this server, as those of a
 * standalone server do, without asking the other members.
 */
public final class ClusterMetricsServicesImpl extends MetricsServicesImpl {

    /**
     * @param collator collates the metrics of this server
     * @param serverConfig names this server
     */
    public ClusterMetricsServicesImpl(MeasuredEntityClassMetricsCollator collator, ServerConfigImpl serverConfig) {
        super(collator, serverConfig);
    }
}
