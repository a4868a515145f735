/*
 * Handles a client request to remove a named topic view. The untyped onRequest casts its arguments
 * and delegates to the typed overload. Both overloads check the MODIFY_TOPIC_VIEWS permission. The
 * typed overload passes the removal to TopicViewServices and binds the callback to the returned
 * future.
 */
package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

/**
 * A {@link CommandService} that removes a topic view.
 */
public final class RemoveTopicViewService implements CommandService {

    private final TopicViewServices topicViewServices;

    /**
     * Removal requires MODIFY_TOPIC_VIEWS, not the read permission used by the lookup services.
     */
    private static final ImmutableEnumSet REMOVE_TOPIC_VIEW_PERMISSIONS =
            ImmutableEnumSet.of(GlobalPermission.MODIFY_TOPIC_VIEWS);

    /**
     * Constructs a new {@link RemoveTopicViewService}.
     * @param topicViewServices The {@link TopicViewServices}
     */
    public RemoveTopicViewService(TopicViewServices topicViewServices) {
        this.topicViewServices = topicViewServices;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    @GlobalPermissions(GlobalPermission.MODIFY_TOPIC_VIEWS)
    public void onRequest(
            SessionDescription session,
            String viewName,
            ServiceCallback<Void> callback) {

        // Checked before the removal starts.
        AccessControl.check(REMOVE_TOPIC_VIEW_PERMISSIONS);

        // The callback completes when the future from removeTopicView completes.
        callback.bind(topicViewServices.removeTopicView(session, viewName));
    }

    @Override
    @GlobalPermissions(GlobalPermission.MODIFY_TOPIC_VIEWS)
    public void onRequest(Object session, Object viewName, ServiceCallback callback) {
        AccessControl.check(REMOVE_TOPIC_VIEW_PERMISSIONS);
        // Unlike the read services, the session is cast to SessionDescription, because
        // removeTopicView takes that type.
        onRequest((SessionDescription) session, (String) viewName, callback);
    }

}
