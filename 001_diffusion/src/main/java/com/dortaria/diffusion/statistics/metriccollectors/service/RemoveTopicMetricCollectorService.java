/*
 * Removes a topic metric collector by handing the caller's SessionDescription and the request
 * string to TopicMetricCollectorServices.remove. The untyped onRequest checks bridgePermissions,
 * casts its arguments and calls the typed overload. That overload checks sessionPermissions and
 * binds the remove result to the callback, and both permission sets hold only CONTROL_SERVER.
 */
package com.dortaria.diffusion.statistics.metriccollectors.service;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricCollectorServices;

import net.jcip.annotations.Immutable;

/**
 * {@link CommandService} for removing {@link TopicMetricCollector}s.
 */
@Immutable
public final class RemoveTopicMetricCollectorService
    implements CommandService {

    private static final ImmutableEnumSet sessionPermissions =
        ImmutableEnumSet.of(GlobalPermission.CONTROL_SERVER);

    private static final ImmutableEnumSet bridgePermissions =
        ImmutableEnumSet.of(GlobalPermission.CONTROL_SERVER);

    /**
     * Set once in the constructor and never reassigned, so together with the static sets, no field
     * of this class changes after construction.
     */
    private final TopicMetricCollectorServices services;

    /**
     * Constructor.
     *
     * @param services the {@link TopicMetricCollectorServices} to delegate to
     */
    public RemoveTopicMetricCollectorService(
        TopicMetricCollectorServices services) {

        this.services = services;
    }

    @GlobalPermissions({GlobalPermission.CONTROL_SERVER})
    public void onRequest(
        SessionDescription session,
        String request,
        ServiceCallback<Void> cb) {

        AccessControl.check(sessionPermissions);
        // If the check throws, remove is not called and nothing is bound to the callback.
        cb.bind(services.remove(session, request));
    }

    @Override
    @GlobalPermissions({GlobalPermission.CONTROL_SERVER})
    public void onRequest(Object oClientSession, Object oRequest, ServiceCallback cb) {
        AccessControl.check(bridgePermissions);
        // Arguments of other types fail the casts with ClassCastException before any removal is
        // attempted.
        this.onRequest(
            (SessionDescription) oClientSession,
            (String) oRequest,
            cb);
    }
}
