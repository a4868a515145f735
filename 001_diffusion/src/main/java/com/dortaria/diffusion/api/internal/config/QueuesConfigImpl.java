package com.dortaria.diffusion.api.internal.config;

/**
 * The configuration of the sessions' message queues.
 */
public final class QueuesConfigImpl {
}
