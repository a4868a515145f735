/*
 * Lists the metric alerts held by the server for sessions with VIEW_SERVER. Both entry points
 * check the permission. The typed one then binds the callback to what the alert services return
 * for a list call that takes no arguments, so neither the session nor the request affects the
 * result. The untyped entry point only casts the request and delegates.
 */
package com.dortaria.diffusion.service;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.metrics.alerts.ListMetricAlertsResult;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import net.jcip.annotations.Immutable;

/**
 * Lists metric alerts on the server.
 *
 */
@Immutable
public final class ListMetricAlertsService implements CommandService {

    private static final ImmutableEnumSet PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.VIEW_SERVER);

    private final MetricAlertServices services;

    /**
     * Constructor.
     *
     * @param services the alert services
     */
    public ListMetricAlertsService(MetricAlertServices services) {
        this.services = services;
    }

    @GlobalPermissions(GlobalPermission.VIEW_SERVER)
    public void onRequest(
            Object session,
            Void command,
            ServiceCallback<ListMetricAlertsResult> callback) {
        AccessControl.check(PERMISSIONS);
        callback.bind(services.listMetricAlerts());
    }

    /**
     * Untyped entry point; checks permissions and delegates to the typed
     * handler.
     */
    @Override
    @GlobalPermissions(GlobalPermission.VIEW_SERVER)
    public void onRequest(Object session, Object request, ServiceCallback callback) {
        AccessControl.check(PERMISSIONS);
        // Void has no public instances, so this cast succeeds only for a null request.
        onRequest(session, (Void) request, callback);
    }
}
