/*
 * Removes the metric alert named by the request, for sessions with CONTROL_SERVER. The untyped
 * entry point casts the session to a session description and the request to the alert name, then
 * delegates. The typed handler checks the permission again and binds the callback to the outcome
 * of the removal, which carries no value. The session is passed to the services along with the
 * name.
 */
package com.dortaria.diffusion.service;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import net.jcip.annotations.Immutable;

/**
 * Removes a metric alert.
 *
 */
@Immutable
public class RemoveMetricAlertService implements CommandService {
    /**
     * Kept in step with the annotations on both handlers; the runtime check is made against this
     * set.
     */
    private static final ImmutableEnumSet PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.CONTROL_SERVER);

    private final MetricAlertServices services;

    /**
     * Constructor.
     *
     * @param services the alert services
     */
    public RemoveMetricAlertService(MetricAlertServices services) {
        this.services = services;
    }

    @GlobalPermissions(GlobalPermission.CONTROL_SERVER)
    public void onRequest(
            SessionDescription session,
            String name,
            ServiceCallback<Void> callback) {
        AccessControl.check(PERMISSIONS);
        callback.bind(services.removeMetricAlert(session, name));
    }

    /**
     * Untyped entry point; checks permissions and delegates to the typed
     * handler.
     */
    @Override
    @GlobalPermissions(GlobalPermission.CONTROL_SERVER)
    public void onRequest(Object session, Object request, ServiceCallback callback) {
        AccessControl.check(PERMISSIONS);
        onRequest((SessionDescription) session, (String) request, callback);
    }
}
