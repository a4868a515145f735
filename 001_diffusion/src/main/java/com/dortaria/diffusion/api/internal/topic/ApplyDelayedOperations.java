package com.dortaria.diffusion.api.internal.topic;

import net.jcip.annotations.Immutable;

/**
 * Applies the topic operations that were delayed. The delay store keeps no queues, so no
 * operation is delayed and there is none to apply.
 */
@Immutable
public final class ApplyDelayedOperations {

    /**
     * @param services the topic services that would apply delayed operations; not kept, as there are none
     */
    public void setDelayedTopicServices(DelayedTopicServices services) {
    }
}
