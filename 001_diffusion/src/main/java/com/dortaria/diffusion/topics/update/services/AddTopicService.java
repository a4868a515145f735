/*
 * Serves add-topic requests by checking MODIFY_TOPIC on the path, building an internal
 * specification from the request's type and properties, and binding the stage of add to the
 * callback. Both onRequest methods are final and add is not, so add is the one step a subclass
 * replaces. The permission check and specification handling stay shared.
 */
package com.dortaria.diffusion.topics.update.services;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicAddException;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.topics.AddTopicRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * A {@link CommandService} that adds a topic, answering CREATED or EXISTS, or the reason of the
 * {@link TopicAddException}. The session needs MODIFY_TOPIC on the path, and UPDATE_TOPIC for an initial value.
 */
@Immutable
public class AddTopicService implements CommandService {
    private static final ImmutableEnumSet MODIFY_TOPIC = ImmutableEnumSet.of(PathPermission.MODIFY_TOPIC);

    /** The topics. */
    final TopicServices topicServices;

    /** Constructor. */
    public AddTopicService(TopicServices topicServices) {
        this.topicServices = topicServices;
    }

    /** Adds the topic. */
    public final void onRequest(Object session, AddTopicRequest request, ServiceCallback<Object> callback) {
        AccessControl.check(MODIFY_TOPIC, request.getPath());
        final TopicSpecification specification;
        try {
            // A type or properties the specification builder rejects are reported as
            // INVALID_DETAILS with the builder's message. This is thrown rather than sent through
            // the callback.
            specification = topicServices.newInternalTopicSpecification(request.getType(), request.getProperties());
        }
        catch (IllegalArgumentException e) {
            throw new ErrorReasonException(TopicAddException.INVALID_DETAILS, e.getMessage());
        }
        callback.bind(TopicAddException.withErrorReason(add(request, specification)));
    }

    /** @return the stage of the add, giving the response */
    CompletionStage<?> add(AddTopicRequest request, TopicSpecification specification) {
        // The add yields a pair, and its second element is the response the callback gets.
        return topicServices.addTopicAsync(request.getPath(), OperationType.APPLICATION, specification,
            request.getConstraint(), request.getValue()).thenApply(Pair::getSecond);
    }

    @Override
    public final void onRequest(Object session, Object request, ServiceCallback callback) {
        // The untyped entry casts the request, so a request of any other type fails with
        // ClassCastException before the permission check.
        AccessControl.check(MODIFY_TOPIC, ((AddTopicRequest) request).getPath());
        onRequest(session, (AddTopicRequest) request, callback);
    }
}
