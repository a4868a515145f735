package com.dortaria.diffusion.servers.routing;

/**
 * The topic routing.
 */
public final class TopicRouting {
}
