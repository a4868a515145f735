package com.dortaria.diffusion.service;

import com.dortaria.diffusion.statistics.MetricsResultImpl;
import com.dortaria.diffusion.statistics.SerializableMetricsRequest;

import java.util.concurrent.CompletionStage;

/**
 * Reads the server's Prometheus metrics. Callers check permissions.
 */
public interface PrometheusMetricsServices {

    /** @return the metric families with the samples the request names */
    CompletionStage<MetricsResultImpl> fetchMetrics(SerializableMetricsRequest request);
}
