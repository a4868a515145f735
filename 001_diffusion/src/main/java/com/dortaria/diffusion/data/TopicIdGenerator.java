package com.dortaria.diffusion.data;

/**
 * Hands out topic ids.
 */
public interface TopicIdGenerator {

    /** @return an id not handed out before */
    int nextTopicId();
}
