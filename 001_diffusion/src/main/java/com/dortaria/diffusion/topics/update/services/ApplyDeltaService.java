package com.dortaria.diffusion.topics.update.services;

import com.dortaria.diffusion.command.commands.topics.TopicUpdateRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.update.conditional.ConditionalUpdater;

import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * A {@link CommandService} that applies a binary delta to the value of the topic at a path, as
 * {@link SetTopicService} sets one.
 */
@Immutable
public final class ApplyDeltaService extends SetTopicService {
    /** Constructor. */
    public ApplyDeltaService(TopicTree topicTree, ConditionalUpdater updater) {
        super(topicTree, updater);
    }

    @Override
    CompletionStage<?> update(TopicUpdateRequest request) {
        return updater.applyDelta(
            request.getPath(), request.getDataType(), request.getValue(), request.getConstraint());
    }
}
