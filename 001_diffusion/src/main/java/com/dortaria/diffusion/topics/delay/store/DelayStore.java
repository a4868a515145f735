package com.dortaria.diffusion.topics.delay.store;

/**
 * The delay queues of delayed topic views.
 */
public interface DelayStore {

    /**
     * @return the queue for the delay in milliseconds
     * @throws DelayQueueException if there is no queue for it
     */
    DelayQueueConsumer delayQueueFor(long delay) throws DelayQueueException;
}
