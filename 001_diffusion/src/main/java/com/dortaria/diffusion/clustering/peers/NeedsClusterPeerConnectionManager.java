package com.dortaria.diffusion.clustering.peers;

/**
 * A component given the {@link ClusterPeerConnectionManager} after it is built.
 */
public interface NeedsClusterPeerConnectionManager {

    /** @param manager the manager */
    void setClusterPeerConnectionManager(ClusterPeerConnectionManager manager);
}
