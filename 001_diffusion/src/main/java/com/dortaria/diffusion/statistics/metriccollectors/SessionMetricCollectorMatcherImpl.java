package com.dortaria.diffusion.statistics.metriccollectors;

import static com.googlecode.cqengine.query.QueryFactory.all;
import static java.util.concurrent.CompletableFuture.completedFuture;

import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.clients.impl.ClientManagerImpl;
import com.dortaria.diffusion.clients.impl.ClientPackageInterface;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.dsl.ParserException;
import com.dortaria.diffusion.persistence.file.SessionMetricCollectorFileStoreImpl;
import com.dortaria.diffusion.statistics.DiffusionMetricRegistry;
import com.dortaria.diffusion.types.ErrorReportList;
import com.dortaria.repackaged.picocontainer.Startable;

import com.googlecode.cqengine.query.Query;
import com.googlecode.cqengine.query.option.QueryOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentSkipListMap;

import net.jcip.annotations.ThreadSafe;

/**
 * The session metric collectors of a standalone server, whose session filters must parse. They
 * are kept in the file store, from which {@link #start} restores them. A session that connects, and
 * every session when a collector is put or removed, gets the metrics of the first collector (in
 * name order) whose filter it matches, else the server-wide ones; each collector's metrics are
 * registered as the "session" entity labelled with its name, counting the sessions it matches.
 */
@ThreadSafe
public class SessionMetricCollectorMatcherImpl implements SessionMetricCollectorServices, Startable {
    private static final QueryOptions OPTIONS = new QueryOptions();
    private final ConcurrentSkipListMap<String, Metrics.SessionMetricCollector> theCollectors =
        new ConcurrentSkipListMap<>();
    private final SessionIndex theSessionIndex;
    private final SessionMetricCollectorFileStoreImpl theFileStore;
    private final SessionMetricsImpl theServerMetrics;
    private final ClientManagerImpl theClients;
    private final CollectorEntities<Query<SessionProperties>, SessionMetricsImpl> theEntities;

    /** Constructor. */
    public SessionMetricCollectorMatcherImpl(
        SessionIndex sessionIndex,
        SessionMetricCollectorFileStoreImpl fileStore,
        SessionMetricsImpl serverMetrics,
        ClientManagerImpl clients,
        DiffusionMetricRegistry registry) {
        theSessionIndex = sessionIndex;
        theFileStore = fileStore;
        theServerMetrics = serverMetrics;
        theClients = clients;
        theEntities = new CollectorEntities<>(registry, "session");
    }

    @Override
    public synchronized void start() {
        theFileStore.restore(c -> {
            theCollectors.put(c.getName(), c);
            try {
                track(c);
            }
            catch (ParserException e) {
                // Its filter parsed when it was put; if it no longer does, the collector collects nothing.
            }
        });
        theClients.addConnectionListener(this::match);
    }

    @Override
    public void stop() {
        // Nothing to do.
    }

    @Override
    public List<Metrics.SessionMetricCollector> getCollectors() {
        return new ArrayList<>(theCollectors.values());
    }

    @Override
    public synchronized CompletionStage<ErrorReportList> put(
        SessionDescription session, Metrics.SessionMetricCollector collector) {
        try {
            track(collector);
        }
        catch (ParserException e) {
            return completedFuture(new ErrorReportList(e.getErrors()));
        }
        theCollectors.put(collector.getName(), collector);
        theFileStore.add(collector);
        matchAll();
        return completedFuture(new ErrorReportList(List.of()));
    }

    @Override
    public synchronized CompletionStage<Void> remove(SessionDescription session, String name) {
        if (theCollectors.remove(name) != null) {
            theFileStore.remove(name);
            theEntities.remove(name);
            matchAll();
        }
        return completedFuture(null);
    }

    private void track(Metrics.SessionMetricCollector collector) throws ParserException {
        final Query<SessionProperties> query = theSessionIndex.parseQuery(collector.getSessionFilter());
        final SessionMetricsImpl metrics = new SessionMetricsImpl(theServerMetrics);
        theEntities.put(collector.getName(), query, metrics,
            metrics.metrics(() -> theSessionIndex.evaluateClientSessionsToStream(query).count()));
    }

    private void matchAll() {
        theSessionIndex.evaluateClientSessionsToStream(all(SessionProperties.class))
            .forEach(s -> match((ClientPackageInterface) s));
    }

    private void match(ClientPackageInterface session) {
        final SessionProperties properties = session.getSessionProperties();
        session.setSessionMetrics(theEntities.find(q -> q.matches(properties, OPTIONS), theServerMetrics));
    }
}
