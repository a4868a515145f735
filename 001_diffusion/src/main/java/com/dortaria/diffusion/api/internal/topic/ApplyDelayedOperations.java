package com.dortaria.diffusion.api.internal.topic;

import net.jcip.annotations.ThreadSafe;

/**
 * Applies the topic operations that were delayed.
 */
@ThreadSafe
public final class ApplyDelayedOperations {

    private volatile DelayedTopicServices delayedTopicServices;

    /**
     * @param services the topic services that apply the delayed operations
     */
    public void setDelayedTopicServices(DelayedTopicServices services) {
        delayedTopicServices = services;
    }
}
