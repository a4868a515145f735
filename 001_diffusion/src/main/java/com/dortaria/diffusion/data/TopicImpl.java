package com.dortaria.diffusion.data;

import com.dortaria.diffusion.api.internal.topic.TopicContext;
import com.dortaria.diffusion.topics.IdentifiedTopicNodeImpl;
import com.dortaria.diffusion.topics.Topic;

/**
 * Base of every topic in the tree.
 */
public abstract class TopicImpl extends IdentifiedTopicNodeImpl implements Topic {

    private volatile boolean potentialSessionPath;

    /**
     * @param path the path
     * @param context the topic context
     * @param topicId the topic id
     */
    protected TopicImpl(String path, TopicContext context, int topicId) {
        super(path, context, topicId);
    }

    @Override
    public final void setIsPotentialSessionPath(boolean isPotentialSessionPath) {
        potentialSessionPath = isPotentialSessionPath;
    }

    @Override
    public final boolean isPotentialSessionPath() {
        return potentialSessionPath;
    }
}
