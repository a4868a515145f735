/*
 * Creates or changes a metric alert for sessions with CONTROL_SERVER. The untyped entry point
 * casts the request to a set-alert request and delegates to the typed handler. That handler checks
 * the permission again and takes the alert name and specification out of the request. It then
 * binds the callback to the result of passing them, together with the session, to the alert
 * services.
 */
package com.dortaria.diffusion.service;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.metrics.alerts.SetMetricAlertRequest;
import com.dortaria.diffusion.metrics.alerts.SetMetricAlertResult;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import net.jcip.annotations.Immutable;

/**
 * Sets or modifies a metric alert on the server.
 *
 */
@Immutable
public final class SetMetricAlertService implements CommandService {

    private static final ImmutableEnumSet PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.CONTROL_SERVER);

    private final MetricAlertServices services;

    /**
     * Constructor.
     *
     * @param services the alert services
     */
    public SetMetricAlertService(MetricAlertServices services) {
        this.services = services;
    }

    @GlobalPermissions(GlobalPermission.CONTROL_SERVER)
    public void onRequest(
            SessionDescription session,
            SetMetricAlertRequest command,
            ServiceCallback<SetMetricAlertResult> callback) {
        AccessControl.check(PERMISSIONS);
        // The request is dereferenced here, so a null request ends in NullPointerException after
        // the permission check and before the services are called.
        callback.bind(services.setMetricAlert(session, command.getName(), command.getSpecification()));
    }

    /**
     * Untyped entry point; checks permissions and delegates to the typed
     * handler.
     */
    @Override
    @GlobalPermissions(GlobalPermission.CONTROL_SERVER)
    public void onRequest(Object session, Object request, ServiceCallback callback) {
        AccessControl.check(PERMISSIONS);
        onRequest((SessionDescription) session, (SetMetricAlertRequest) request, callback);
    }
}
