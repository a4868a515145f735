/*
 * Holds a collector's name and topic selector string without checking either. The matcher parses
 * the selector when the collector is put, and the index keys collectors by getName.
 */
package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.client.features.control.Metrics;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * A topic metric collector: a name and a topic selector.
 */
@Immutable
public final class TopicMetricCollectorImpl implements Metrics.TopicMetricCollector, Serializable {
    private final String theName;
    private final String theTopicSelector;

    /** Constructor. */
    public TopicMetricCollectorImpl(String name, String topicSelector) {
        theName = name;
        theTopicSelector = topicSelector;
    }

    @Override
    public String getName() {
        return theName;
    }

    @Override
    public String getTopicSelector() {
        return theTopicSelector;
    }

    @Override
    public String toString() {
        // A collector named big with selector x prints as "big: x".
        return theName + ": " + theTopicSelector;
    }
}
