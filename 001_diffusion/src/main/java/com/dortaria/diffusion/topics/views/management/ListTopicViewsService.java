/*
 * Answers a client request for every topic view held by TopicViewServices. The untyped onRequest
 * casts its arguments and delegates to the typed overload. Both overloads check READ_TOPIC_VIEWS.
 * The typed overload converts each TopicViewModel into a TopicViewImpl and responds once with the
 * whole list.
 */
package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.client.features.control.topics.views.TopicView;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.topics.views.ListTopicViewsResult;
import com.dortaria.diffusion.topics.views.TopicViewImpl;
import com.dortaria.diffusion.topics.views.TopicViewModel;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * A {@link CommandService} that returns a list of {@link TopicViewImpl}s
 * corresponding to the topic views in the server.
 */
@Immutable
public final class ListTopicViewsService implements CommandService {

    private final TopicViewServices topicViewServices;

    /**
     * Built once and shared by both overloads' access checks.
     */
    private static final ImmutableEnumSet LIST_TOPIC_VIEWS_PERMISSIONS =
            ImmutableEnumSet.of(GlobalPermission.READ_TOPIC_VIEWS);

    /**
     * Constructs a new {@link ListTopicViewsService}.
     * @param topicViewServices The {@link TopicViewServices}
     */
    public ListTopicViewsService(TopicViewServices topicViewServices) {
        this.topicViewServices = topicViewServices;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    /**
     * The request carries no payload, so the command parameter is Void.
     */
    @GlobalPermissions(GlobalPermission.READ_TOPIC_VIEWS)
    public void onRequest(
            ClientSession session,
            Void command,
            ServiceCallback<ListTopicViewsResult> callback) {

        AccessControl.check(LIST_TOPIC_VIEWS_PERMISSIONS);

        // A new list is built for each request, so the result does not share state with the store;
        // with no views it is empty but still sent.
        List<TopicView> results = new ArrayList<>();
        // Output order follows the iteration order of the collection returned by getTopicViews.
        topicViewServices.getTopicViews().forEach(view ->
            results.add(new TopicViewImpl(
                view.getName(),
                view.getSpecification(),
                view.getAuthenticatedPrincipal().getAssignedRoles())));
        // Responds exactly once, after every view has been converted.
        callback.respond(new ListTopicViewsResult(results));
    }

    @Override
    @GlobalPermissions(GlobalPermission.READ_TOPIC_VIEWS)
    public void onRequest(Object session, Object command, ServiceCallback callback) {
        AccessControl.check(LIST_TOPIC_VIEWS_PERMISSIONS);
        // Casting to Void succeeds only when the command is null; any other object throws
        // ClassCastException.
        onRequest((ClientSession) session, (Void) command, callback);
    }
}
