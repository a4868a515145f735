package com.dortaria.diffusion.clustering.peers;

/**
 * Manages the connections to the other servers of the cluster.
 */
public final class ClusterPeerConnectionManagerImpl implements ClusterPeerConnectionManager {
}
