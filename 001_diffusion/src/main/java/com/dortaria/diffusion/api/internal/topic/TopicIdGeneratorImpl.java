/*
 * Gives out topic ids from one shared atomic counter, so concurrent callers get distinct ids.
 */
package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.data.TopicIdGenerator;

import java.util.concurrent.atomic.AtomicInteger;

import net.jcip.annotations.ThreadSafe;

/**
 * Hands out topic ids in increasing order from 1.
 */
@ThreadSafe
public final class TopicIdGeneratorImpl implements TopicIdGenerator {

    private final AtomicInteger last = new AtomicInteger();

    @Override
    public int nextTopicId() {
        // The counter starts at 0, so the first call returns 1.
        return last.incrementAndGet();
    }
}
