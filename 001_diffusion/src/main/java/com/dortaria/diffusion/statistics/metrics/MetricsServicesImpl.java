package com.dortaria.diffusion.statistics.metrics;

import com.dortaria.diffusion.statistics.MeasuredEntityClassMetrics;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetricsRequest;
import com.dortaria.diffusion.statistics.metrics.service.MeasuredEntityClassMetricsCollator;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.ThreadSafe;

/**
 * The metrics of a standalone server, which answers for itself whatever server the request names.
 */
@ThreadSafe
public class MetricsServicesImpl implements MetricsServices {
    private final MeasuredEntityClassMetricsCollator theCollator;

    /** Constructor. */
    public MetricsServicesImpl(MeasuredEntityClassMetricsCollator collator) {
        theCollator = collator;
    }

    @Override
    public CompletionStage<MeasuredEntityClassMetrics> fetchMetrics(
        Object session, MeasuredEntityClassMetricsRequest request) {
        return CompletableFuture.completedFuture(theCollator.collate(request.getEntityClass()));
    }
}
