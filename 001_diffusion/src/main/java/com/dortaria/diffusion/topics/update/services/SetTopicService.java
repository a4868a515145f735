package com.dortaria.diffusion.topics.update.services;

import com.dortaria.diffusion.command.commands.topics.TopicUpdateRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.update.conditional.ConditionalUpdater;

import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * A {@link CommandService} that sets the value of the topic at a path when the request's constraint holds. The
 * session needs UPDATE_TOPIC on the path unless it owns the topic.
 */
@Immutable
public class SetTopicService implements CommandService {
    private final TopicTree topics;

    /** The updater. */
    final ConditionalUpdater updater;

    /** Constructor. */
    public SetTopicService(TopicTree topicTree, ConditionalUpdater updater) {
        this.topics = topicTree;
        this.updater = updater;
    }

    /** Updates the topic. */
    public final void onRequest(Object session, TopicUpdateRequest request, ServiceCallback<Void> callback) {
        TopicChecks.checkUpdate(topics.findTopic(request.getPath()), request.getPath());
        callback.bind(update(request).thenApply(result -> null));
    }

    /** @return the stage of the update */
    CompletionStage<?> update(TopicUpdateRequest request) {
        return updater.set(request.getPath(), request.getDataType(), request.getValue(), request.getConstraint());
    }

    @Override
    public final void onRequest(Object session, Object request, ServiceCallback callback) {
        final String path = ((TopicUpdateRequest) request).getPath();
        TopicChecks.checkUpdate(topics.findTopic(path), path);
        onRequest(session, (TopicUpdateRequest) request, callback);
    }
}
