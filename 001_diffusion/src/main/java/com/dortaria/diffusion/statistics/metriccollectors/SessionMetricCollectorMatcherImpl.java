package com.dortaria.diffusion.statistics.metriccollectors;

import static java.util.concurrent.CompletableFuture.completedFuture;

import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.dsl.ParserException;
import com.dortaria.diffusion.persistence.file.SessionMetricCollectorFileStoreImpl;
import com.dortaria.diffusion.types.ErrorReportList;
import com.dortaria.repackaged.picocontainer.Startable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentSkipListMap;

import net.jcip.annotations.ThreadSafe;

/**
 * The session metric collectors of a standalone server, whose session filters must parse. They
 * are kept in the file store, from which {@link #start} restores them.
 */
@ThreadSafe
public class SessionMetricCollectorMatcherImpl implements SessionMetricCollectorServices, Startable {
    private final ConcurrentSkipListMap<String, Metrics.SessionMetricCollector> theCollectors =
        new ConcurrentSkipListMap<>();
    private final SessionIndex theSessionIndex;
    private final SessionMetricCollectorFileStoreImpl theFileStore;

    /** Constructor. */
    public SessionMetricCollectorMatcherImpl(SessionIndex sessionIndex, SessionMetricCollectorFileStoreImpl fileStore) {
        theSessionIndex = sessionIndex;
        theFileStore = fileStore;
    }

    @Override
    public synchronized void start() {
        theFileStore.restore(c -> theCollectors.put(c.getName(), c));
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
            theSessionIndex.parseQuery(collector.getSessionFilter());
        }
        catch (ParserException e) {
            return completedFuture(new ErrorReportList(e.getErrors()));
        }
        theCollectors.put(collector.getName(), collector);
        theFileStore.add(collector);
        return completedFuture(new ErrorReportList(List.of()));
    }

    @Override
    public synchronized CompletionStage<Void> remove(SessionDescription session, String name) {
        if (theCollectors.remove(name) != null) {
            theFileStore.remove(name);
        }
        return completedFuture(null);
    }
}
