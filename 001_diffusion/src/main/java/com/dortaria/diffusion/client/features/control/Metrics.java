package com.dortaria.diffusion.client.features.control;

/**
 * The metrics feature: collectors that group the server's metrics for sessions or topics.
 */
public interface Metrics {

    /** A named collector. */
    interface MetricCollector {
        /** @return the collector's name */
        String getName();
    }

    /** Collects metrics for the sessions a session filter selects. */
    interface SessionMetricCollector extends MetricCollector {
        /** @return the session filter */
        String getSessionFilter();
    }

    /** Collects metrics for the topics a topic selector selects. */
    interface TopicMetricCollector extends MetricCollector {
        /** @return the topic selector */
        String getTopicSelector();
    }
}
