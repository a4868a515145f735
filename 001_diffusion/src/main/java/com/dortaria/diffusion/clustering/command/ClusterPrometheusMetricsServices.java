package com.dortaria.diffusion.clustering.command;

import com.dortaria.diffusion.service.PrometheusMetricsServicesImpl;
import io.prometheus.client.CollectorRegistry;

/**
 * The Prometheus metrics services of a server in a cluster. They read this server's metrics, as
 * those of a standalone server do.
 */
public final class ClusterPrometheusMetricsServices extends PrometheusMetricsServicesImpl {

    /**
     * @param registry the metrics of this server
     */
    public ClusterPrometheusMetricsServices(CollectorRegistry registry) {
        super(registry);
    }
}
