package com.dortaria.diffusion.topics.update.services;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * A {@link CommandService} that removes the topics a selector matches, answering how many. The session needs
 * SELECT_TOPIC on the selector's path prefixes; only the topics it owns or may MODIFY_TOPIC are removed.
 */
@Immutable
public final class RemoveTopicsService implements CommandService {
    private final TopicTree topics;
    private final TopicServices topicServices;
    private final ServerTopicSelectorParser selectorParser;

    /** Constructor. */
    public RemoveTopicsService(TopicTree topicTree, TopicServices topicServices, ServerTopicSelectorParser parser) {
        this.topics = topicTree;
        this.topicServices = topicServices;
        this.selectorParser = parser;
    }

    /** Removes the topics. */
    public void onRequest(Object session, String selector, ServiceCallback<Integer> callback) {
        final List<Topic> selected = new ArrayList<>();
        TopicChecks.select(selectorParser, selector).selectFromUnordered(topics, Topic.class, selected::add);
        callback.bind(topicServices.removeTopicsAsync(selected, OperationType.APPLICATION));
    }

    @Override
    public void onRequest(Object session, Object request, ServiceCallback callback) {
        TopicChecks.select(selectorParser, (String) request);
        onRequest(session, (String) request, callback);
    }
}
