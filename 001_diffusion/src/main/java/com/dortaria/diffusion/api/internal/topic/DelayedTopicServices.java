package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.views.DerivedReferenceTopic;

import java.util.List;

/**
 * Carries out topic view operations once their delay has passed.
 */
public interface DelayedTopicServices {

    /** Publishes a reference topic. */
    void delayedPublish(DerivedReferenceTopic topic);

    /** Removes reference topics. */
    void delayedRemove(List<DerivedReferenceTopic> topics);

    /** Sets a reference topic's value. */
    void delayedUpdate(DerivedReferenceTopic topic, IBytes value);

    /** Applies a delta to a reference topic. */
    void delayedApplyDelta(DerivedReferenceTopic topic, IBytes delta);
}
