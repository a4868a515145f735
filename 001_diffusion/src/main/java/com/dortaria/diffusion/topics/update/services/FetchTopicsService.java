/*
 * Collects the SourceTopic nodes the selector selects and skips those the principal may not read.
 * It then sorts what is left by path and answers with it in one response. The selector comes from
 * TopicChecks, and the selection visits topics in no order, which is why the sort is needed.
 */
package com.dortaria.diffusion.topics.update.services;

import com.dortaria.diffusion.command.commands.topics.FetchedTopic;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.data.SourceTopic;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * A {@link CommandService} that fetches the values, size information, types and properties of the topics a
 * selector matches, in path order. The session needs SELECT_TOPIC on the selector's path prefixes and gets the
 * topics it may READ_TOPIC.
 */
@Immutable
public final class FetchTopicsService implements CommandService {
    private final TopicTree topics;
    private final TopicServices topicServices;
    private final ServerTopicSelectorParser selectorParser;

    /** Constructor. */
    public FetchTopicsService(TopicTree topicTree, TopicServices topicServices, ServerTopicSelectorParser parser) {
        this.topics = topicTree;
        this.topicServices = topicServices;
        this.selectorParser = parser;
    }

    /** Fetches the topics. */
    public void onRequest(
        AuthenticatedPrincipal session, String selector, ServiceCallback<List<FetchedTopic>> callback) {
        final List<FetchedTopic> fetched = new ArrayList<>();
        TopicChecks.select(selectorParser, selector).selectFromUnordered(topics, SourceTopic.class, topic -> {
            // A topic the principal cannot read is left out silently instead of failing the
            // request.
            if (topicServices.principalCanRead(topic.getPath(), session)) {
                fetched.add(new FetchedTopic(topic.getPath(), topic.getRetainedBinaryValue(), topic.getSizeInfo(),
                    topic.getTopicSpecification().getType(), topic.getTopicSpecification().getProperties()));
            }
        });
        // Paths sort in String order, so "a" comes before "a/b", and "a/b" comes before "ab"
        // because '/' sorts before letters.
        fetched.sort(Comparator.comparing(FetchedTopic::getPath));
        // When nothing matches, the response is an empty list.
        callback.respond(fetched);
    }

    @Override
    public void onRequest(Object session, Object request, ServiceCallback callback) {
        TopicChecks.select(selectorParser, (String) request);
        // The untyped entry casts the session to AuthenticatedPrincipal and the request to a
        // selector string.
        onRequest((AuthenticatedPrincipal) session, (String) request, callback);
    }
}
