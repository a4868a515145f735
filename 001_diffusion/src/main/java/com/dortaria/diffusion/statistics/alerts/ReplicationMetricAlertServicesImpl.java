package com.dortaria.diffusion.statistics.alerts;

import com.dortaria.diffusion.metrics.alerts.parser.MetricAlertParser;
import com.dortaria.diffusion.persistence.file.MetricAlertFileStoreImpl;
import com.dortaria.diffusion.service.MetricAlertManager;
import com.dortaria.diffusion.service.MetricAlertServicesImpl;

/**
 * The metric alerts of a server in a cluster. They are kept as a standalone server keeps them;
 * they are not replicated.
 */
public final class ReplicationMetricAlertServicesImpl extends MetricAlertServicesImpl {

    /**
     * @param parser parses the alerts
     * @param manager holds the alerts
     * @param fileStore keeps the alerts
     */
    public ReplicationMetricAlertServicesImpl(
        MetricAlertParser parser,
        MetricAlertManager manager,
        MetricAlertFileStoreImpl fileStore) {
        super(parser, manager, fileStore);
    }
}
