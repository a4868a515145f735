/*
 * When the server starts, registers two entities with the metric registry, "session" and "topic",
 * each with no dimension labels and default options. The session metrics are built around a live
 * count of client sessions. The topic metrics come as they are. Registering under a name already
 * present replaces its metrics. Stop does nothing.
 */
package com.dortaria.diffusion.statistics.collectors;

import static com.googlecode.cqengine.query.QueryFactory.all;

import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.statistics.DiffusionMetricRegistry;
import com.dortaria.diffusion.statistics.DiffusionMetricRegistry.RegistrationOptions;
import com.dortaria.diffusion.statistics.MeasuredEntityName;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricsImpl;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricsImpl;
import com.dortaria.repackaged.picocontainer.Startable;

import java.util.Map;

import net.jcip.annotations.ThreadSafe;

/**
 * The server statistics collector: on start it registers the server-wide session metrics, with the
 * number of sessions, and topic metrics as the label-less "session" and "topic" entities.
 */
@ThreadSafe
public final class ServerStatisticsCollectorImpl implements Startable {
    private final DiffusionMetricRegistry theRegistry;
    private final SessionIndex theSessions;
    private final SessionMetricsImpl theSessionMetrics;
    private final TopicMetricsImpl theTopicMetrics;

    /** Constructor. */
    public ServerStatisticsCollectorImpl(DiffusionMetricRegistry registry, SessionIndex sessions,
        SessionMetricsImpl sessionMetrics, TopicMetricsImpl topicMetrics) {
        theRegistry = registry;
        theSessions = sessions;
        theSessionMetrics = sessionMetrics;
        theTopicMetrics = topicMetrics;
    }

    @Override
    public void start() {
        // The count is passed as a lambda, so the index is queried each time it is called, not
        // once at start. It streams every client session that matches the all-sessions query; with
        // none, the count is 0.
        theRegistry.register(new MeasuredEntityName("session", Map.of()), theSessionMetrics.metrics(
            () -> theSessions.evaluateClientSessionsToStream(all(SessionProperties.class)).count()),
            RegistrationOptions.DEFAULT);
        // The empty label map names the server-wide entity, which keeps it apart from collector
        // entities of the same class, since those carry a "collector" label.
        theRegistry.register(new MeasuredEntityName("topic", Map.of()), theTopicMetrics.metrics(),
            RegistrationOptions.DEFAULT);
    }

    @Override
    public void stop() {
        // The registry goes with the server.
    }
}
