package com.dortaria.diffusion.clustering.routing;

/**
 * The null cluster handler routing registry.
 */
public final class NullClusterHandlerRoutingRegistry {
}
