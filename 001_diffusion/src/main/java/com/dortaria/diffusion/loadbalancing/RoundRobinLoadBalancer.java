package com.dortaria.diffusion.loadbalancing;

/**
 * The round robin load balancer.
 */
public final class RoundRobinLoadBalancer {
}
