package com.dortaria.diffusion.topics.update.services;

import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;

import net.jcip.annotations.Immutable;

/**
 * A {@link CommandService} that fails once an update stream is no longer valid: its topic has gone, or another
 * update has taken the topic over. The session needs UPDATE_TOPIC on the topic's path unless it owns the topic.
 */
@Immutable
public final class CheckUpdateStreamService implements CommandService {
    private final TopicTree topics;
    private final TopicServices topicServices;

    /** Constructor. */
    public CheckUpdateStreamService(TopicTree topicTree, TopicServices topicServices) {
        this.topics = topicTree;
        this.topicServices = topicServices;
    }

    /** Checks the stream. */
    public void onRequest(Object session, UpdateStreamId streamId, ServiceCallback<Void> callback) {
        TopicChecks.checkUpdate(topics, streamId.getTopicId());
        callback.bind(topicServices.isUpdateStreamValid(streamId));
    }

    @Override
    public void onRequest(Object session, Object request, ServiceCallback callback) {
        TopicChecks.checkUpdate(topics, ((UpdateStreamId) request).getTopicId());
        onRequest(session, (UpdateStreamId) request, callback);
    }
}
