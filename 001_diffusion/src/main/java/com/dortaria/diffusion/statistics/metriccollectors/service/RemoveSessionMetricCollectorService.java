/*
 * Removes a session metric collector by passing the caller's SessionDescription and the request
 * string to SessionMetricCollectorServices.remove. The untyped onRequest checks bridgePermissions,
 * casts its arguments and calls the typed overload. That overload checks sessionPermissions and
 * binds the remove result to a ServiceCallback<Void>, and both checks use CONTROL_SERVER.
 */
package com.dortaria.diffusion.statistics.metriccollectors.service;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricCollectorServices;

import net.jcip.annotations.Immutable;

/**
 * {@link CommandService} for removing {@link SessionMetricCollector}s.
 */
@Immutable
public final class RemoveSessionMetricCollectorService
    implements CommandService {

    /**
     * Static and shared by every instance, and the annotation on each onRequest names the same
     * CONTROL_SERVER permission.
     */
    private static final ImmutableEnumSet sessionPermissions =
        ImmutableEnumSet.of(GlobalPermission.CONTROL_SERVER);

    private static final ImmutableEnumSet bridgePermissions =
        ImmutableEnumSet.of(GlobalPermission.CONTROL_SERVER);

    private final SessionMetricCollectorServices services;

    /**
     * Constructor.
     *
     * @param services the {@link SessionMetricCollectorServices} to delegate to
     */
    public RemoveSessionMetricCollectorService(
        SessionMetricCollectorServices services) {

        this.services = services;
    }

    @GlobalPermissions({GlobalPermission.CONTROL_SERVER})
    public void onRequest(
        SessionDescription session,
        String request,
        ServiceCallback<Void> cb) {

        AccessControl.check(sessionPermissions);
        // The string goes to remove unchanged, and remove is reached only after the check returns.
        cb.bind(services.remove(session, request));
    }

    @Override
    @GlobalPermissions({GlobalPermission.CONTROL_SERVER})
    public void onRequest(Object oClientSession, Object oRequest, ServiceCallback cb) {
        AccessControl.check(bridgePermissions);
        // A request that is not a String throws ClassCastException, while null passes the cast and
        // reaches remove.
        this.onRequest(
            (SessionDescription) oClientSession,
            (String) oRequest,
            cb);
    }
}
