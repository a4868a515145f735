/*
 * Creates or updates a topic metric collector through TopicMetricCollectorServices.put, given the
 * caller's SessionDescription and the collector. The untyped onRequest checks bridgePermissions,
 * which hold CONTROL_SERVER, casts its arguments and calls the typed overload. That overload
 * checks sessionPermissions and binds the put result to a ServiceCallback<Void>.
 */
package com.dortaria.diffusion.statistics.metriccollectors.service;

import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricCollectorServices;

import net.jcip.annotations.Immutable;

/**
 * {@link CommandService} for creating and updating {@link Metrics.TopicMetricCollector}s.
 */
@Immutable
public final class PutTopicMetricCollectorService
    implements CommandService {

    private static final ImmutableEnumSet sessionPermissions =
        ImmutableEnumSet.of(GlobalPermission.CONTROL_SERVER);

    /**
     * Holds only CONTROL_SERVER, the same single permission as sessionPermissions.
     */
    private static final ImmutableEnumSet bridgePermissions =
        ImmutableEnumSet.of(GlobalPermission.CONTROL_SERVER);

    private final TopicMetricCollectorServices services;

    /**
     * Constructor.
     *
     * @param services the {@link TopicMetricCollectorServices} to delegate to
     */
    public PutTopicMetricCollectorService(
        TopicMetricCollectorServices services) {

        this.services = services;
    }

    @GlobalPermissions({GlobalPermission.CONTROL_SERVER})
    public void onRequest(
        SessionDescription session,
        Metrics.TopicMetricCollector request,
        ServiceCallback<Void> cb) {

        AccessControl.check(sessionPermissions);
        // The session put service's callback carries an ErrorReportList, but this callback is
        // typed Void, and put runs only once the check returns.
        cb.bind(services.put(session, request));
    }

    @Override
    @GlobalPermissions({GlobalPermission.CONTROL_SERVER})
    public void onRequest(Object oClientSession, Object oRequest, ServiceCallback cb) {
        AccessControl.check(bridgePermissions);
        // A request of any type other than Metrics.TopicMetricCollector throws ClassCastException
        // here, while null passes the cast and reaches put.
        this.onRequest(
            (SessionDescription) oClientSession,
            (Metrics.TopicMetricCollector) oRequest,
            cb);
    }
}
