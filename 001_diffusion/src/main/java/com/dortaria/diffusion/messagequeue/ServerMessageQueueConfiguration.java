package com.dortaria.diffusion.messagequeue;

/**
 * The server message queue configuration.
 */
public final class ServerMessageQueueConfiguration {
}
