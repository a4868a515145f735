package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.topics.Topic;

/**
 * Gives each topic the metrics it is counted in.
 */
public interface TopicMetricsSource {

    /** @return the metrics of the topic */
    TopicMetrics metricsFor(Topic topic);
}
