package com.dortaria.diffusion.topics.delay.store;

import net.jcip.annotations.Immutable;

/**
 * The delay store while delayed topic views are not evaluated: it has no queues, so an operation
 * that would be delayed fails and callers fall back as they do for a failed queue.
 */
@Immutable
public final class DelayStoreImpl implements DelayStore {

    @Override
    public DelayQueueConsumer delayQueueFor(long delay) throws DelayQueueException {
        throw new DelayQueueException("No delay queue for " + delay + "ms: delayed topic views are not evaluated");
    }
}
