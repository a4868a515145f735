package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;

/**
 * What local and remote topics have in common.
 */
public interface BasicTopic {

    /** @return whether the topic is replicated across the cluster */
    boolean isReplicated();

    /** @return the topic state */
    TopicState getTopicState();

    /** @return the specification */
    TopicSpecification getTopicSpecification();

    /** @return the topic id */
    int getTopicId();

    /** @return the monitor for the topic's removal policy */
    TopicRemovalMonitor getTopicRemovalMonitor();
}
