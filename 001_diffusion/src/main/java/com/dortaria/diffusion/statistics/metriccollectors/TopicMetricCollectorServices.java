package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;

import java.util.List;
import java.util.concurrent.CompletionStage;

/**
 * Manages the topic metric collectors. Callers check permissions.
 */
public interface TopicMetricCollectorServices {

    /** @return the collectors, in name order */
    List<Metrics.TopicMetricCollector> getCollectors();

    /**
     * Creates or replaces a collector; fails with
     * {@link com.dortaria.diffusion.client.callbacks.ErrorReason#INVALID_DATA} if its topic selector
     * is not valid.
     */
    CompletionStage<Void> put(SessionDescription session, Metrics.TopicMetricCollector collector);

    /** Removes a collector; an unknown name is ignored. */
    CompletionStage<Void> remove(SessionDescription session, String name);
}
