package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.topics.Topic;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.jcip.annotations.ThreadSafe;

/**
 * The server-wide topic metrics, which every topic is counted in.
 */
@ThreadSafe
public final class TopicMetricsImpl implements TopicMetrics, TopicMetricsSource, ServerTopicCount {

    private final AtomicInteger count = new AtomicInteger();
    private final AtomicLong bytes = new AtomicLong();
    private final AtomicLong values = new AtomicLong();
    private final AtomicLong updates = new AtomicLong();
    private final AtomicLong sentBytes = new AtomicLong();

    @Override
    public TopicMetrics metricsFor(Topic topic) {
        return this;
    }

    @Override
    public int getTopicCount() {
        return count.get();
    }

    @Override
    public void addValueUpdate(int valueBytes, int sent) {
        updates.incrementAndGet();
        sentBytes.addAndGet(sent);
    }

    @Override
    public void addDeltaUpdate(int valueBytes, int deltaBytes) {
        updates.incrementAndGet();
        sentBytes.addAndGet(deltaBytes);
    }

    @Override
    public void addBytes(long b) {
        bytes.addAndGet(b);
    }

    @Override
    public void addValues(int v) {
        values.addAndGet(v);
    }

    @Override
    public void incrementCount() {
        count.incrementAndGet();
    }

    @Override
    public void decrementCount() {
        count.decrementAndGet();
    }
}
