package com.dortaria.diffusion.topics.delay.store;

import com.dortaria.diffusion.io.bytes.IBytes;

/**
 * Takes operations on reference topics to carry out after a delay.
 */
public interface DelayQueueConsumer {

    /** Publishes the topic after the delay. */
    void add(int topicId) throws DelayQueueException;

    /** Removes the topic after the delay. */
    void remove(int topicId) throws DelayQueueException;

    /** Sets the topic's value after the delay. */
    void update(int topicId, IBytes value) throws DelayQueueException;

    /** Applies the delta to the topic after the delay. */
    void applyDelta(int topicId, IBytes delta) throws DelayQueueException;
}
