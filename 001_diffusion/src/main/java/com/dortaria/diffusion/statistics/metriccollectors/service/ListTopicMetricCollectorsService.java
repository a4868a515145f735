/*
 * Replies to a request for the current topic metric collectors, which are read from the injected
 * TopicMetricCollectorServices. The untyped onRequest checks bridgePermissions, casts its
 * arguments and calls the typed overload. That overload checks sessionPermissions, wraps
 * getCollectors() in a TopicMetricCollectorList and sends it with cb.respond.
 */
package com.dortaria.diffusion.statistics.metriccollectors.service;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricCollectorServices;

import net.jcip.annotations.Immutable;

/**
 * {@link CommandService} for listing {@link TopicMetricCollector}s.
 */
@Immutable
public final class ListTopicMetricCollectorsService
    implements CommandService {

    private static final ImmutableEnumSet sessionPermissions =
        ImmutableEnumSet.of(GlobalPermission.VIEW_SERVER);

    /**
     * Checked first on the bridge path, it holds the same single VIEW_SERVER permission as
     * sessionPermissions.
     */
    private static final ImmutableEnumSet bridgePermissions =
        ImmutableEnumSet.of(GlobalPermission.VIEW_SERVER);

    private final TopicMetricCollectorServices services;

    /**
     * Constructor.
     *
     * @param services the {@link TopicMetricCollectorServices} to delegate to
     */
    public ListTopicMetricCollectorsService(
        TopicMetricCollectorServices services) {

        this.services = services;
    }

    @GlobalPermissions({GlobalPermission.VIEW_SERVER})
    public void onRequest(
        ClientSession session,
        Void request,
        ServiceCallback<TopicMetricCollectorList> cb) {

        // If this check throws, getCollectors is never called and the callback is left without a
        // response.
        AccessControl.check(sessionPermissions);
        cb.respond(new TopicMetricCollectorList(services.getCollectors()));
    }

    @Override
    @GlobalPermissions({GlobalPermission.VIEW_SERVER})
    public void onRequest(Object oClientSession, Object oRequest, ServiceCallback cb) {
        AccessControl.check(bridgePermissions);
        // A non-null request fails the cast to Void with ClassCastException, and so does a session
        // object of any other type.
        this.onRequest((ClientSession) oClientSession, (Void) oRequest, cb);
    }
}
