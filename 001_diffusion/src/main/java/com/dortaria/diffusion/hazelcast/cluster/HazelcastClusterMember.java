package com.dortaria.diffusion.hazelcast.cluster;

import com.dortaria.diffusion.clustering.ClusterMember;

/**
 * The local member of a Hazelcast cluster.
 */
public final class HazelcastClusterMember implements ClusterMember {
}
