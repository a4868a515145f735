package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.delay.store.DelayQueueConsumer;
import com.dortaria.diffusion.topics.views.DerivedReferenceTopic;

import java.util.List;
import java.util.function.Consumer;

import net.jcip.annotations.ThreadSafe;

/**
 * Applies the topic view operations that were delayed, once their delay has passed, through the
 * delayed topic services to the reference topic with the id, while it is still in the tree.
 */
@ThreadSafe
public final class ApplyDelayedOperations implements DelayQueueConsumer {

    private final TopicTree topicTree;
    private volatile DelayedTopicServices services;

    /**
     * Constructor.
     */
    public ApplyDelayedOperations(TopicTree topicTree) {
        this.topicTree = topicTree;
    }

    /**
     * @param services the topic services that apply the delayed operations
     */
    public void setDelayedTopicServices(DelayedTopicServices services) {
        this.services = services;
    }

    @Override
    public void add(int topicId) {
        apply(topicId, topic -> services.delayedPublish(topic));
    }

    @Override
    public void remove(int topicId) {
        apply(topicId, topic -> services.delayedRemove(List.of(topic)));
    }

    @Override
    public void update(int topicId, IBytes value) {
        apply(topicId, topic -> services.delayedUpdate(topic, value));
    }

    @Override
    public void applyDelta(int topicId, IBytes delta) {
        apply(topicId, topic -> services.delayedApplyDelta(topic, delta));
    }

    private void apply(int topicId, Consumer<DerivedReferenceTopic> operation) {
        final Topic topic = topicTree.getTopicById(topicId);
        if (topic instanceof DerivedReferenceTopic && !topic.isRemoved()) {
            operation.accept((DerivedReferenceTopic) topic);
        }
    }
}
