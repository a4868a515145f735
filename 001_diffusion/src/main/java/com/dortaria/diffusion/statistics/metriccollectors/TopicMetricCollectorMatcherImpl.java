package com.dortaria.diffusion.statistics.metriccollectors;

import static java.util.concurrent.CompletableFuture.completedFuture;
import static java.util.concurrent.CompletableFuture.failedFuture;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.data.ReferenceSourceImpl;
import com.dortaria.diffusion.persistence.file.TopicMetricCollectorFileStoreImpl;
import com.dortaria.diffusion.statistics.DiffusionMetricRegistry;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;
import com.dortaria.repackaged.picocontainer.Startable;

import java.util.List;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.ThreadSafe;

/**
 * The topic metric collectors of a standalone server, whose topic selectors must parse. They are
 * held by the index and kept in the file store, from which {@link #start} restores them. A topic
 * that is added, and every topic when a collector is put or removed, is counted in the metrics of
 * the first collector (in name order) whose selector selects it, else in the server-wide ones; each
 * collector's metrics are registered as the "topic" entity labelled with its name.
 */
@ThreadSafe
public class TopicMetricCollectorMatcherImpl implements TopicMetricCollectorServices, Startable {
    private final TopicMetricCollectorIndexImpl theIndex;
    private final ServerTopicSelectorParser theParser;
    private final TopicMetricCollectorFileStoreImpl theFileStore;
    private final TopicMetricsImpl theServerMetrics;
    private final TopicTree theTree;
    private final CollectorEntities<InternalTopicSelector, TopicMetricsImpl> theEntities;

    /** Constructor. */
    public TopicMetricCollectorMatcherImpl(
        TopicMetricCollectorIndexImpl index,
        ServerTopicSelectorParser parser,
        TopicMetricCollectorFileStoreImpl fileStore,
        TopicMetricsImpl serverMetrics,
        TopicTree tree,
        DiffusionMetricRegistry registry) {
        theIndex = index;
        theParser = parser;
        theFileStore = fileStore;
        theServerMetrics = serverMetrics;
        theTree = tree;
        theEntities = new CollectorEntities<>(registry, "topic");
    }

    @Override
    public synchronized void start() {
        theFileStore.restore(c -> {
            theIndex.put(c);
            track(c);
        });
        theServerMetrics.setCollectors(this::metricsFor);
        matchAll();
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
            track(collector);
        }
        catch (IllegalArgumentException e) {
            return failedFuture(new ErrorReasonException(ErrorReason.INVALID_DATA, e.getMessage()));
        }
        theIndex.put(collector);
        theFileStore.add(collector);
        matchAll();
        return completedFuture(null);
    }

    @Override
    public synchronized CompletionStage<Void> remove(SessionDescription session, String name) {
        if (theIndex.remove(name)) {
            theFileStore.remove(name);
            theEntities.remove(name);
            matchAll();
        }
        return completedFuture(null);
    }

    private void track(Metrics.TopicMetricCollector collector) {
        final InternalTopicSelector selector = theParser.parse(collector.getTopicSelector());
        final TopicMetricsImpl metrics = new TopicMetricsImpl(theServerMetrics);
        theEntities.put(collector.getName(), selector, metrics, metrics.metrics());
    }

    private TopicMetrics metricsFor(Topic topic) {
        return theEntities.find(s -> s.selects(topic.getPath()), theServerMetrics);
    }

    /** Moves each topic whose collector changed; a move counts its value as an update of the new metrics. */
    private void matchAll() {
        theTree.streamOf(ReferenceSourceImpl.class).forEach(topic -> {
            synchronized (topic.lock()) {
                final TopicMetrics metrics = metricsFor(topic);
                if (!topic.isRemoved() && metrics != topic.getTopicMetrics()) {
                    topic.initialiseTopicMetrics(metrics);
                }
            }
        });
    }
}
