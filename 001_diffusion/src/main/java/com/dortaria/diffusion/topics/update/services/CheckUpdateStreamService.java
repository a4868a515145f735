package com.dortaria.diffusion.topics.update.services;

import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.PathPermissions;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;

import net.jcip.annotations.Immutable;

/**
 * A {@link CommandService} that answers whether an update stream is still valid: it fails once the stream's
 * topic has gone, or another stream or a non-stream update has taken the topic over.
 */
@Immutable
public final class CheckUpdateStreamService implements CommandService {

    private final TopicTree topics;
    private final TopicServices topicServices;

    /**
     * Constructor.
     *
     * @param topicTree the topic tree
     * @param topicServices the topic services
     */
    public CheckUpdateStreamService(TopicTree topicTree, TopicServices topicServices) {
        this.topics = topicTree;
        this.topicServices = topicServices;
    }

    /**
     * Checks the stream; the session needs UPDATE_TOPIC on its topic's path unless it owns the topic.
     */
    public void onRequest(
        Object session,
        @PathPermissions(value = PathPermission.UPDATE_TOPIC, unless = "isTopicOwner") UpdateStreamId streamId,
        ServiceCallback<Void> callback) {

        TopicChecks.checkUpdate(topics, streamId);
        callback.bind(topicServices.isUpdateStreamValid(streamId));
    }

    @Override
    public void onRequest(Object session, Object request, ServiceCallback callback) {
        TopicChecks.checkUpdate(topics, (UpdateStreamId) request);
        onRequest(session, (UpdateStreamId) request, callback);
    }
}
