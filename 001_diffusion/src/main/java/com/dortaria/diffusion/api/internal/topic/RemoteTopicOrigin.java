package com.dortaria.diffusion.api.internal.topic;

/**
 * The remote server a topic came from.
 */
public interface RemoteTopicOrigin {
}
