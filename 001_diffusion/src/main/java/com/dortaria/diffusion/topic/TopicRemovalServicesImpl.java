package com.dortaria.diffusion.topic;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTree;

import net.jcip.annotations.Immutable;

/**
 * Removes the topics that removal policies find due, as the server itself.
 */
@Immutable
public class TopicRemovalServicesImpl {

    private final TopicServices topicServices;
    private final TopicTree topicTree;

    /**
     * Constructor.
     */
    public TopicRemovalServicesImpl(TopicServices topicServices, TopicTree topicTree) {
        this.topicServices = topicServices;
        this.topicTree = topicTree;
    }

    /**
     * Removes the topic with the id, if it is still there.
     */
    public void removeTopic(int topicId) {
        final Topic topic = topicTree.getTopicById(topicId);
        if (topic != null) {
            try (CurrentPrincipal.RestoreAuthentication ra = CurrentPrincipal.withNoAuthenticatedPrincipal()) {
                topicServices.removeTopicAsync(topic, OperationType.APPLICATION);
            }
        }
    }
}
