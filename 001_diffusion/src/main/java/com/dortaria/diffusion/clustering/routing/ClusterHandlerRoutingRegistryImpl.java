package com.dortaria.diffusion.clustering.routing;

import com.dortaria.diffusion.clustering.ClusterMember;
import com.hazelcast.core.HazelcastInstance;

/**
 * The registry of handler routes across the cluster. The server gives it the cluster once it is
 * configured.
 */
public final class ClusterHandlerRoutingRegistryImpl {

    private volatile HazelcastInstance theHazelcastInstance;
    private volatile ClusterMember theLocalMember;

    /** @param hazelcastInstance the cluster */
    public void setHazelcastInstance(HazelcastInstance hazelcastInstance) {
        theHazelcastInstance = hazelcastInstance;
    }

    /** @param localMember the local member */
    public void setLocalClusterMember(ClusterMember localMember) {
        theLocalMember = localMember;
    }
}
