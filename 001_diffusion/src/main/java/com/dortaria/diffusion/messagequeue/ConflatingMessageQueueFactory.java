package com.dortaria.diffusion.messagequeue;

/**
 * The conflating message queue factory.
 */
public final class ConflatingMessageQueueFactory {
}
