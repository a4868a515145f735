package com.dortaria.diffusion.topics.update.services;

import com.dortaria.diffusion.command.commands.topics.StreamUpdateRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.TopicTree;

import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * A {@link CommandService} that applies a binary delta to the value of an update stream's topic, as
 * {@link StreamSetService} sets one.
 */
@Immutable
public final class StreamApplyDeltaService extends StreamSetService {
    /** Constructor. */
    public StreamApplyDeltaService(TopicTree topicTree, TopicServices topicServices) {
        super(topicTree, topicServices);
    }

    @Override
    CompletionStage<?> update(StreamUpdateRequest request) {
        return topicServices.streamApplyDelta(request.getStreamId(), request.getValue());
    }
}
