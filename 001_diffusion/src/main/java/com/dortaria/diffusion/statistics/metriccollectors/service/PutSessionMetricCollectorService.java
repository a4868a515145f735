/*
 * Creates or updates a session metric collector by passing the caller's SessionDescription and the
 * collector to SessionMetricCollectorServices.put. The untyped onRequest checks bridgePermissions,
 * casts its arguments and calls the typed overload. That overload checks sessionPermissions and
 * binds the put result to a callback whose payload type is ErrorReportList. Both checks use
 * CONTROL_SERVER, not the VIEW_SERVER that the list services ask for.
 */
package com.dortaria.diffusion.statistics.metriccollectors.service;

import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricCollectorServices;
import com.dortaria.diffusion.types.ErrorReportList;

import net.jcip.annotations.Immutable;

/**
 * {@link CommandService} for creating and updating {@link Metrics.SessionMetricCollector}s.
 */
@Immutable
public final class PutSessionMetricCollectorService
    implements CommandService {

    /**
     * Static, so one permission set serves every instance of this service.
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
    public PutSessionMetricCollectorService(
        SessionMetricCollectorServices services) {

        this.services = services;
    }

    @GlobalPermissions({GlobalPermission.CONTROL_SERVER})
    public void onRequest(
        SessionDescription session,
        Metrics.SessionMetricCollector request,
        ServiceCallback<ErrorReportList> cb) {

        AccessControl.check(sessionPermissions);
        // put is called only after the check returns, and bind takes its result as is, rather than
        // a value built here and sent with respond as the list services do.
        cb.bind(services.put(session, request));
    }

    @Override
    @GlobalPermissions({GlobalPermission.CONTROL_SERVER})
    public void onRequest(Object oClientSession, Object oRequest, ServiceCallback cb) {
        AccessControl.check(bridgePermissions);
        // Casts fail with ClassCastException unless the session is a SessionDescription and the
        // request is a Metrics.SessionMetricCollector or null.
        this.onRequest(
            (SessionDescription) oClientSession,
            (Metrics.SessionMetricCollector) oRequest,
            cb);
    }
}
