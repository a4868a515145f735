/*
 * Serves a request for server metrics to sessions holding VIEW_SERVER. The untyped entry point
 * casts the request to a metrics request and delegates to the typed handler. That handler checks
 * the permission again and binds the callback to what the Prometheus metrics services fetch for
 * the request. The session is taken as a plain object and is neither cast nor passed on, so the
 * fetched metrics depend only on the request.
 */
package com.dortaria.diffusion.service;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.statistics.MetricsResultImpl;
import com.dortaria.diffusion.statistics.SerializableMetricsRequest;

/**
 * Get metrics request service
 *
 */
public final class GetMetricsService implements CommandService {

    private static final ImmutableEnumSet PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.VIEW_SERVER);

    /**
     * Shared source of the metrics; each request reaches it only after the permission check.
     */
    private final PrometheusMetricsServices services;

    /**
     * Creates an instance of the service
     *
     * @param services                The implementation services
     */
    public GetMetricsService(PrometheusMetricsServices services) {
        this.services = services;
    }

    @GlobalPermissions(GlobalPermission.VIEW_SERVER)
    public void onRequest(
        Object session,
        SerializableMetricsRequest command,
        ServiceCallback<MetricsResultImpl> callback) {

        AccessControl.check(PERMISSIONS);
        callback.bind(services.fetchMetrics(command));
    }

    /**
     * Untyped entry point; checks permissions and delegates to the typed
     * handler.
     */
    @Override
    @GlobalPermissions(GlobalPermission.VIEW_SERVER)
    public void onRequest(Object session, Object request, ServiceCallback callback) {
        AccessControl.check(PERMISSIONS);
        onRequest(session, (SerializableMetricsRequest) request, callback);
    }
}
