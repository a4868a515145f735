/*
 * Replies to a request for the current session metric collectors, which are read from the injected
 * SessionMetricCollectorServices. The untyped onRequest checks bridgePermissions, casts its
 * arguments and calls the typed overload. That overload checks sessionPermissions, wraps
 * getCollectors() in a SessionMetricCollectorList and sends it with cb.respond.
 */
package com.dortaria.diffusion.statistics.metriccollectors.service;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricCollectorServices;

import net.jcip.annotations.Immutable;

/**
 * {@link CommandService} for listing {@link SessionMetricCollector}s.
 */
@Immutable
public final class ListSessionMetricCollectorsService
    implements CommandService {

    /**
     * Both permission sets hold only VIEW_SERVER and are static, so every instance of this service
     * shares them.
     */
    private static final ImmutableEnumSet sessionPermissions =
        ImmutableEnumSet.of(GlobalPermission.VIEW_SERVER);

    private static final ImmutableEnumSet bridgePermissions =
        ImmutableEnumSet.of(GlobalPermission.VIEW_SERVER);

    private final SessionMetricCollectorServices services;

    /**
     * Constructor.
     *
     * @param services the {@link SessionMetricCollectorServices} to delegate to
     */
    public ListSessionMetricCollectorsService(
        SessionMetricCollectorServices services) {

        this.services = services;
    }

    @GlobalPermissions({GlobalPermission.VIEW_SERVER})
    public void onRequest(
        ClientSession session,
        Void request,
        ServiceCallback<SessionMetricCollectorList> cb) {

        // Runs before getCollectors, so if the check throws, no list is built and cb gets no
        // response.
        AccessControl.check(sessionPermissions);
        cb.respond(new SessionMetricCollectorList(services.getCollectors()));
    }

    @Override
    @GlobalPermissions({GlobalPermission.VIEW_SERVER})
    public void onRequest(Object oClientSession, Object oRequest, ServiceCallback cb) {
        AccessControl.check(bridgePermissions);
        // An argument of the wrong type throws ClassCastException here, while a null request
        // passes the cast to Void.
        this.onRequest((ClientSession) oClientSession, (Void) oRequest, cb);
    }
}
