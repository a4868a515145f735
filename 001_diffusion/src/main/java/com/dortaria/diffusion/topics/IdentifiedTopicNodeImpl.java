package com.dortaria.diffusion.topics;

import com.dortaria.diffusion.api.internal.topic.TopicContext;

/**
 * A node with a topic id: a topic, or a potential session path that keeps its id without a topic.
 */
public class IdentifiedTopicNodeImpl extends TopicNodeImpl {

    private final int topicId;

    /**
     * @param path the path
     * @param context the topic context
     * @param topicId the topic id
     */
    public IdentifiedTopicNodeImpl(String path, TopicContext context, int topicId) {
        super(path, context);
        this.topicId = topicId;
    }

    /** @return the topic id */
    public final int getTopicId() {
        return topicId;
    }

    @Override
    public boolean isPotentialSessionPath() {
        return true;
    }
}
