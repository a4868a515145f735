package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.types.ErrorReportList;

import java.util.List;
import java.util.concurrent.CompletionStage;

/**
 * Manages the session metric collectors. Callers check permissions.
 */
public interface SessionMetricCollectorServices {

    /** @return the collectors, in name order */
    List<Metrics.SessionMetricCollector> getCollectors();

    /**
     * Creates or replaces a collector.
     *
     * @return the session filter's errors, none if the collector was put
     */
    CompletionStage<ErrorReportList> put(SessionDescription session, Metrics.SessionMetricCollector collector);

    /** Removes a collector; an unknown name is ignored. */
    CompletionStage<Void> remove(SessionDescription session, String name);
}
