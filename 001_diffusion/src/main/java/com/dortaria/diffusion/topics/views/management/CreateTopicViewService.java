package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.commands.topics.NamedTextRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.topics.views.CreateTopicViewResult;

/**
 * A {@link CommandService} that creates or replaces a topic view from its name and specification, answering the
 * view or the errors of a specification that does not parse.
 */
public final class CreateTopicViewService implements CommandService {

    private final TopicViewServices topicViewServices;

    private static final ImmutableEnumSet CREATE_TOPIC_VIEW_PERMISSIONS =
            ImmutableEnumSet.of(GlobalPermission.MODIFY_TOPIC_VIEWS);

    /**
     * Constructs a new {@link CreateTopicViewService}.
     * @param topicViewServices The {@link TopicViewServices}
     */
    public CreateTopicViewService(TopicViewServices topicViewServices) {
        this.topicViewServices = topicViewServices;
    }

    /** Creates the view; the topic view services also check SELECT_TOPIC on its source. */
    @GlobalPermissions(GlobalPermission.MODIFY_TOPIC_VIEWS)
    public void onRequest(
            SessionDescription session,
            NamedTextRequest request,
            ServiceCallback<CreateTopicViewResult> callback) {
        AccessControl.check(CREATE_TOPIC_VIEW_PERMISSIONS);
        callback.bind(topicViewServices.createTopicView(session, request.getName(), request.getText()));
    }

    @Override
    @GlobalPermissions(GlobalPermission.MODIFY_TOPIC_VIEWS)
    public void onRequest(Object session, Object request, ServiceCallback callback) {
        AccessControl.check(CREATE_TOPIC_VIEW_PERMISSIONS);
        onRequest((SessionDescription) session, (NamedTextRequest) request, callback);
    }
}
