package com.dortaria.diffusion.api.internal.topic;

/**
 * Watches a topic for its removal policy.
 */
public interface TopicRemovalMonitor {

    /**
     * Called when the topic is updated.
     */
    void onUpdate();
}
