package com.dortaria.diffusion.client.features.control.topics;

/**
 * Topic control.
 */
public interface TopicControl {

    /**
     * The outcome of adding a topic.
     */
    enum AddTopicResult {
        /** The topic was created. */
        CREATED,
        /** A matching topic already existed. */
        EXISTS
    }
}
