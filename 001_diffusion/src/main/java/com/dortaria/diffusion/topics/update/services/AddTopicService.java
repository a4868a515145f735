package com.dortaria.diffusion.topics.update.services;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicAddException;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.topics.AddTopicRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.PathPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * A {@link CommandService} that adds a topic and answers its {@code TopicControl.AddTopicResult}, CREATED
 * or EXISTS, or fails with the reason of the {@link TopicAddException}.
 */
@Immutable
public class AddTopicService implements CommandService {

    private static final ImmutableEnumSet MODIFY_TOPIC_PERMISSIONS = ImmutableEnumSet.of(PathPermission.MODIFY_TOPIC);

    /** The topics. */
    final TopicServices topicServices;

    /**
     * Constructor.
     *
     * @param topicServices the topic services
     */
    public AddTopicService(TopicServices topicServices) {
        this.topicServices = topicServices;
    }

    /**
     * Adds the topic; the topic services also need UPDATE_TOPIC for an initial value.
     */
    public final void onRequest(
        Object session,
        @PathPermissions(value = PathPermission.MODIFY_TOPIC, path = ".getPath()") AddTopicRequest request,
        ServiceCallback<Object> callback) {

        AccessControl.check(MODIFY_TOPIC_PERMISSIONS, request.getPath());
        final TopicSpecification specification;
        try {
            specification = topicServices.newInternalTopicSpecification(request.getType(), request.getProperties());
        }
        catch (IllegalArgumentException e) {
            throw new ErrorReasonException(TopicAddException.INVALID_DETAILS, e.getMessage());
        }
        callback.bind(TopicAddException.withErrorReason(add(request, specification)));
    }

    /**
     * @return the stage of the add, giving the response
     */
    CompletionStage<?> add(AddTopicRequest request, TopicSpecification specification) {
        return topicServices.addTopicAsync(request.getPath(), OperationType.APPLICATION, specification,
            request.getConstraint(), request.getValue()).thenApply(Pair::getSecond);
    }

    @Override
    public final void onRequest(Object session, Object request, ServiceCallback callback) {
        AccessControl.check(MODIFY_TOPIC_PERMISSIONS, ((AddTopicRequest) request).getPath());
        onRequest(session, (AddTopicRequest) request, callback);
    }
}
