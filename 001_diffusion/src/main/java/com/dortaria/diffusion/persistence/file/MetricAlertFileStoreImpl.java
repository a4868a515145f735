/*
 * Keeps metric alerts in metric-alerts.store, each stored as its name and specification by
 * MetricAlertPersistenceSerialiser and looked up by the alert's name.
 */
package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.metrics.alerts.SetMetricAlertRequest;
import com.dortaria.diffusion.persistence.serialisers.MetricAlertPersistenceSerialiser;
import com.dortaria.diffusion.server.start.Directories;

import net.jcip.annotations.ThreadSafe;

/**
 * The stored metric alerts, keyed by name.
 */
@ThreadSafe
public final class MetricAlertFileStoreImpl extends AbstractFileStore<SetMetricAlertRequest> {

    /** Constructor. */
    public MetricAlertFileStoreImpl(Directories directories, MetricAlertPersistenceSerialiser serialiser) {
        super(directories, "metric-alerts.store", serialiser, SetMetricAlertRequest::getName);
    }
}
