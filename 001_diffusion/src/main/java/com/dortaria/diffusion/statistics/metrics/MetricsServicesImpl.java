/*
 * Answers a metrics request only when it names this server. The requested entity class is collated
 * from the registry at once, and an already completed stage is returned. Any other server name
 * yields a failed stage carrying INVALID_DATA rather than a thrown exception.
 */
package com.dortaria.diffusion.statistics.metrics;

import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetrics;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetricsRequest;
import com.dortaria.diffusion.statistics.metrics.service.MeasuredEntityClassMetricsCollator;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.ThreadSafe;

/**
 * The metrics of a standalone server, which answers for itself alone: a request naming another
 * server fails with {@link ErrorReason#INVALID_DATA}.
 */
@ThreadSafe
public class MetricsServicesImpl implements MetricsServices {
    private final MeasuredEntityClassMetricsCollator theCollator;
    private final ServerConfigImpl theServerConfig;

    /** Constructor. */
    public MetricsServicesImpl(MeasuredEntityClassMetricsCollator collator, ServerConfigImpl serverConfig) {
        theCollator = collator;
        theServerConfig = serverConfig;
    }

    @Override
    public CompletionStage<MeasuredEntityClassMetrics> fetchMetrics(
        Object session, MeasuredEntityClassMetricsRequest request) {
        // The configured name is the receiver of equals, so a request with a null server name
        // fails here instead of throwing. The match is exact and case-sensitive.
        if (!theServerConfig.getServerName().equals(request.getServerName())) {
            return CompletableFuture.failedFuture(
                new ErrorReasonException(ErrorReason.INVALID_DATA, "Unknown server " + request.getServerName()));
        }
        // collate runs on the caller's thread before the stage is built, so the stage is complete
        // when returned.
        return CompletableFuture.completedFuture(theCollator.collate(request.getEntityClass()));
    }
}
