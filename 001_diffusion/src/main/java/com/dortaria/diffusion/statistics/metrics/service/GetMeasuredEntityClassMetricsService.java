/*
 * Serves a request for one cluster member's measured entity class metrics. After a VIEW_SERVER
 * check, it hands the session and request to the MetricsServices delegate. When the asynchronous
 * fetch completes, the outcome becomes either a response or a failure on the callback. A failure
 * keeps the ErrorReason of an ErrorReasonException, and any other failed outcome is reported as
 * COMMUNICATION_FAILURE.
 */
package com.dortaria.diffusion.statistics.metrics.service;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetrics;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetricsRequest;
import com.dortaria.diffusion.statistics.metrics.MetricsServices;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

@Immutable
public final class GetMeasuredEntityClassMetricsService
        implements CommandService<MeasuredEntityClassMetricsRequest, MeasuredEntityClassMetrics, Object> {

    private static final Logger LOG = I18nLogger.getLogger(GetMeasuredEntityClassMetricsService.class);
    private static final ImmutableEnumSet VIEW_SERVER_PERMISSIONS = ImmutableEnumSet.of(GlobalPermission.VIEW_SERVER);
    private final MetricsServices delegate;

    public GetMeasuredEntityClassMetricsService(MetricsServices delegate) {
        this.delegate = delegate;
    }

    @Override
    @GlobalPermissions(GlobalPermission.VIEW_SERVER)
    public void onRequest(
            Object session,
            MeasuredEntityClassMetricsRequest request,
            ServiceCallback<MeasuredEntityClassMetrics> callback) {

        // The permission check runs before any fetch is started and matches the VIEW_SERVER
        // annotation on this method.
        AccessControl.check(VIEW_SERVER_PERMISSIONS);

        // The callback is completed from the whenComplete handler, so it may run on the thread
        // that completes the fetch rather than on the request thread.
        delegate.fetchMetrics(session, request)
            .whenComplete((result, exception) -> {
                // A non-null result wins. A fetch that completes with a null result and no
                // exception falls through to the last branch and is reported as
                // COMMUNICATION_FAILURE.
                if (result != null) {
                    callback.respond(result);
                } else if (exception instanceof ErrorReasonException) {
                    callback.fail(
                        ((ErrorReasonException) exception).getErrorReason(),
                        "Failed to fetch metrics for specified cluster member '" + request.getServerName() + "'.");
                } else {
                    // Only unexpected outcomes are logged; ErrorReasonException failures go back
                    // to the caller without a log entry.
                    LOG.error(
                        "Encountered unexpected exception while fetching metrics for request " + request,
                        exception);
                    callback.fail(
                        ErrorReason.COMMUNICATION_FAILURE,
                        "Failed to fetch metrics for specified cluster member '" + request.getServerName() + "'.");
                }
            });
    }
}
