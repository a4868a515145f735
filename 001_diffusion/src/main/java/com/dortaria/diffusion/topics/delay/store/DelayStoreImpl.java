package com.dortaria.diffusion.topics.delay.store;

import com.dortaria.diffusion.api.internal.topic.ApplyDelayedOperations;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

/**
 * The delay queues of delayed topic views, held in memory: each operation is handed, by the
 * topic's id, to ApplyDelayedOperations once its delay has passed. The background pool runs one
 * task at a time in the order they fall due, so the operations of one delay keep their order.
 */
@ThreadSafe
public final class DelayStoreImpl implements DelayStore {

    private final ScheduledExecutorService pool;
    private final ApplyDelayedOperations due;

    /**
     * Constructor.
     */
    public DelayStoreImpl(CommonThreadPools threadPools, ApplyDelayedOperations due) {
        this.pool = threadPools.getBackgroundThreadPool();
        this.due = due;
    }

    @Override
    public DelayQueueConsumer delayQueueFor(long delay) {
        return new DelayQueueConsumer() {
            @Override
            public void add(int topicId) throws DelayQueueException {
                later(delay, () -> due.add(topicId));
            }

            @Override
            public void remove(int topicId) throws DelayQueueException {
                later(delay, () -> due.remove(topicId));
            }

            @Override
            public void update(int topicId, IBytes value) throws DelayQueueException {
                later(delay, () -> due.update(topicId, value));
            }

            @Override
            public void applyDelta(int topicId, IBytes delta) throws DelayQueueException {
                later(delay, () -> due.applyDelta(topicId, delta));
            }
        };
    }

    private void later(long delay, Runnable operation) throws DelayQueueException {
        try {
            pool.schedule(operation, delay, TimeUnit.MILLISECONDS);
        }
        catch (RejectedExecutionException e) {
            throw new DelayQueueException("No delay queue for " + delay + "ms: " + e.getMessage());
        }
    }
}
