package com.dortaria.diffusion.topics.update.services;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.command.commands.topics.AddTopicRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamAddTopicResponse;

import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * A {@link CommandService} that adds a topic as {@link AddTopicService} does and creates an update stream for
 * it, answering an {@link UpdateStreamAddTopicResponse}.
 */
@Immutable
public final class AddTopicAndCreateUpdateStreamService extends AddTopicService {
    /** Constructor. */
    public AddTopicAndCreateUpdateStreamService(TopicServices topicServices) {
        super(topicServices);
    }

    @Override
    CompletionStage<UpdateStreamAddTopicResponse> add(AddTopicRequest request, TopicSpecification specification) {
        return topicServices.addTopicAndCreateUpdateStream(
            request.getPath(), specification, request.getConstraint(), request.getValue());
    }
}
