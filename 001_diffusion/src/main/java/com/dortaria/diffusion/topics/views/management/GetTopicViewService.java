/*
 * Answers a client request for one topic view by name. The untyped onRequest casts its arguments
 * and passes them to the typed overload. Both overloads check READ_TOPIC_VIEWS. The typed overload
 * looks the view up in the shared TopicViewServices and responds with either a TopicViewImpl or
 * NO_SUCH_VIEW.
 */
package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.topics.views.GetTopicViewResult;
import com.dortaria.diffusion.topics.views.TopicViewImpl;
import com.dortaria.diffusion.topics.views.TopicViewModel;

import net.jcip.annotations.Immutable;

/**
 * A {@link CommandService} that returns a {@link TopicViewImpl}
 * given its name.
 */
@Immutable
public final class GetTopicViewService implements CommandService {

    /**
     * Shared source of topic views; this service only reads from it.
     */
    private final TopicViewServices topicViewServices;

    /**
     * Built once and reused by both overloads' access checks.
     */
    private static final ImmutableEnumSet GET_TOPIC_VIEW_PERMISSIONS =
            ImmutableEnumSet.of(GlobalPermission.READ_TOPIC_VIEWS);

    /**
     * Constructs a new {@link GetTopicViewService}.
     * @param topicViewServices The {@link TopicViewServices}
     */
    public GetTopicViewService(TopicViewServices topicViewServices) {
        this.topicViewServices = topicViewServices;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    @GlobalPermissions(GlobalPermission.READ_TOPIC_VIEWS)
    public void onRequest(
            ClientSession session,
            String name,
            ServiceCallback<GetTopicViewResult> callback) {

        // Runs before the lookup, so the check comes before any view data is read.
        AccessControl.check(GET_TOPIC_VIEW_PERMISSIONS);

        TopicViewModel view = topicViewServices.getTopicView(name);
        // A name with no matching view, such as "v" when only "w" exists, gets NO_SUCH_VIEW rather
        // than an error.
        if (view == null) {
            callback.respond(GetTopicViewResult.NO_SUCH_VIEW);
        }
        else {
            // Builds the client-facing view from the model's name, specification and the roles
            // assigned to its authenticated principal.
            callback.respond(new GetTopicViewResult(new TopicViewImpl(
                view.getName(),
                view.getSpecification(),
                view.getAuthenticatedPrincipal().getAssignedRoles())));
        }
    }

    @Override
    @GlobalPermissions(GlobalPermission.READ_TOPIC_VIEWS)
    public void onRequest(Object session, Object name, ServiceCallback callback) {
        // The typed overload repeats this check after the casts.
        AccessControl.check(GET_TOPIC_VIEW_PERMISSIONS);
        // Arguments of the wrong type fail here with ClassCastException.
        onRequest((ClientSession) session, (String) name, callback);
    }

}
