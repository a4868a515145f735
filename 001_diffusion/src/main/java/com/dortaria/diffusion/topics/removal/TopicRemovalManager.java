package com.dortaria.diffusion.topics.removal;

/**
 * Removes topics when their removal policies say.
 */
public interface TopicRemovalManager {

    /** Watches the topic with the monitor its policy created. */
    void addTopic(int topicId, TopicRemovalPolicy.Monitor monitor);

    /** The topic was removed; stop watching it. */
    void topicRemoved(int topicId);
}
