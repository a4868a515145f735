package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.statistics.LongMetric;
import com.dortaria.diffusion.topics.Topic;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.jcip.annotations.ThreadSafe;

/**
 * The server-wide topic metrics, which every topic is counted in, or a collector's, which also
 * count in the server-wide ones. A topic gets the metrics of the collectors, once they are handed
 * on, else the server-wide ones.
 */
@ThreadSafe
public final class TopicMetricsImpl implements TopicMetrics, TopicMetricsSource, ServerTopicCount {

    private final AtomicInteger count = new AtomicInteger();
    private final AtomicLong bytes = new AtomicLong();
    private final AtomicLong values = new AtomicLong();
    private final AtomicLong updates = new AtomicLong();
    private final AtomicLong sentBytes = new AtomicLong();
    private final TopicMetrics theParent;
    private volatile TopicMetricsSource theCollectors;

    /** The server-wide metrics. */
    public TopicMetricsImpl() {
        this(null);
    }

    /** A collector's metrics, which also count in the parent. */
    TopicMetricsImpl(TopicMetrics parent) {
        theParent = parent;
    }

    /** Hands on the collectors, which give each topic its metrics. */
    void setCollectors(TopicMetricsSource collectors) {
        theCollectors = collectors;
    }

    @Override
    public TopicMetrics metricsFor(Topic topic) {
        final TopicMetricsSource collectors = theCollectors;
        return collectors == null ? this : collectors.metricsFor(topic);
    }

    /** @return the metrics by name */
    public Map<String, LongMetric> metrics() {
        return Map.of("count", count::get, "bytes", bytes::get, "values", values::get, "updates", updates::get,
            "sent_bytes", sentBytes::get);
    }

    @Override
    public int getTopicCount() {
        return count.get();
    }

    @Override
    public void addValueUpdate(int valueBytes, int sent) {
        updates.incrementAndGet();
        sentBytes.addAndGet(sent);
        if (theParent != null) {
            theParent.addValueUpdate(valueBytes, sent);
        }
    }

    @Override
    public void addDeltaUpdate(int valueBytes, int deltaBytes) {
        updates.incrementAndGet();
        sentBytes.addAndGet(deltaBytes);
        if (theParent != null) {
            theParent.addDeltaUpdate(valueBytes, deltaBytes);
        }
    }

    @Override
    public void addBytes(long b) {
        bytes.addAndGet(b);
        if (theParent != null) {
            theParent.addBytes(b);
        }
    }

    @Override
    public void addValues(int v) {
        values.addAndGet(v);
        if (theParent != null) {
            theParent.addValues(v);
        }
    }

    @Override
    public void incrementCount() {
        count.incrementAndGet();
        if (theParent != null) {
            theParent.incrementCount();
        }
    }

    @Override
    public void decrementCount() {
        count.decrementAndGet();
        if (theParent != null) {
            theParent.decrementCount();
        }
    }
}
