package com.dortaria.diffusion.clustering;

/**
 * The local member of the cluster.
 */
public interface ClusterMember {
}
