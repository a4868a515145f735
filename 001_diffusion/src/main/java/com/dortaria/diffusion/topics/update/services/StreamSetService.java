package com.dortaria.diffusion.topics.update.services;

import com.dortaria.diffusion.command.commands.topics.StreamUpdateRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.TopicTree;

import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * A {@link CommandService} that sets the value of an update stream's topic while the stream is valid. The
 * session needs UPDATE_TOPIC on the topic's path unless it owns the topic.
 */
@Immutable
public class StreamSetService implements CommandService {
    private final TopicTree topics;

    /** The topics. */
    final TopicServices topicServices;

    /** Constructor. */
    public StreamSetService(TopicTree topicTree, TopicServices topicServices) {
        this.topics = topicTree;
        this.topicServices = topicServices;
    }

    /** Updates the stream's topic. */
    public final void onRequest(Object session, StreamUpdateRequest request, ServiceCallback<Void> callback) {
        TopicChecks.checkUpdate(topics, request.getStreamId().getTopicId());
        callback.bind(update(request).thenApply(result -> null));
    }

    /** @return the stage of the update */
    CompletionStage<?> update(StreamUpdateRequest request) {
        return topicServices.streamSetValue(request.getStreamId(), request.getValue());
    }

    @Override
    public final void onRequest(Object session, Object request, ServiceCallback callback) {
        TopicChecks.checkUpdate(topics, ((StreamUpdateRequest) request).getStreamId().getTopicId());
        onRequest(session, (StreamUpdateRequest) request, callback);
    }
}
