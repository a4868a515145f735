package com.dortaria.diffusion.loadbalancing;

/**
 * The sticky load balancer pool.
 */
public final class StickyLoadBalancerPool {
}
