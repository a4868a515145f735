package com.dortaria.diffusion.statistics.metrics;

import com.dortaria.diffusion.statistics.MeasuredEntityClassMetrics;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetricsRequest;

import java.util.concurrent.CompletionStage;

/**
 * Fetches the metrics of an entity class. Callers check permissions.
 */
public interface MetricsServices {

    /** @return the metrics the request asks for */
    CompletionStage<MeasuredEntityClassMetrics> fetchMetrics(Object session, MeasuredEntityClassMetricsRequest request);
}
