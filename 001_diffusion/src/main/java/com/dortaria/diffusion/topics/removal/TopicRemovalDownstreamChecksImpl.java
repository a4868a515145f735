package com.dortaria.diffusion.topics.removal;

/**
 * The topic removal downstream checks.
 */
public final class TopicRemovalDownstreamChecksImpl {
}
