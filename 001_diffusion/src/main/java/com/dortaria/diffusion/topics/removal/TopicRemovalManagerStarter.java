package com.dortaria.diffusion.topics.removal;

/**
 * The topic removal manager starter.
 */
public final class TopicRemovalManagerStarter {
}
