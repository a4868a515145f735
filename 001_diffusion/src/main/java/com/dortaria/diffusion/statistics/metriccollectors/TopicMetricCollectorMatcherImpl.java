package com.dortaria.diffusion.statistics.metriccollectors;

import static java.util.concurrent.CompletableFuture.completedFuture;
import static java.util.concurrent.CompletableFuture.failedFuture;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.persistence.file.TopicMetricCollectorFileStoreImpl;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;
import com.dortaria.repackaged.picocontainer.Startable;

import java.util.List;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.ThreadSafe;

/**
 * The topic metric collectors of a standalone server, whose topic selectors must parse. They are
 * held by the index and kept in the file store, from which {@link #start} restores them.
 */
@ThreadSafe
public class TopicMetricCollectorMatcherImpl implements TopicMetricCollectorServices, Startable {
    private final TopicMetricCollectorIndexImpl theIndex;
    private final ServerTopicSelectorParser theParser;
    private final TopicMetricCollectorFileStoreImpl theFileStore;

    /** Constructor. */
    public TopicMetricCollectorMatcherImpl(
        TopicMetricCollectorIndexImpl index,
        ServerTopicSelectorParser parser,
        TopicMetricCollectorFileStoreImpl fileStore) {
        theIndex = index;
        theParser = parser;
        theFileStore = fileStore;
    }

    @Override
    public synchronized void start() {
        theFileStore.restore(theIndex::put);
    }

    @Override
    public void stop() {
        // Nothing to do.
    }

    @Override
    public List<Metrics.TopicMetricCollector> getCollectors() {
        return theIndex.getCollectors();
    }

    @Override
    public synchronized CompletionStage<Void> put(SessionDescription session, Metrics.TopicMetricCollector collector) {
        try {
            theParser.parse(collector.getTopicSelector());
        }
        catch (IllegalArgumentException e) {
            return failedFuture(new ErrorReasonException(ErrorReason.INVALID_DATA, e.getMessage()));
        }
        theIndex.put(collector);
        theFileStore.add(collector);
        return completedFuture(null);
    }

    @Override
    public synchronized CompletionStage<Void> remove(SessionDescription session, String name) {
        if (theIndex.remove(name)) {
            theFileStore.remove(name);
        }
        return completedFuture(null);
    }
}
