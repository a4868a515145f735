package com.dortaria.diffusion.clustering.peers;

/**
 * Supplies the {@link ClusterPeerConnectionManager} lazily, breaking a cycle of dependencies.
 */
@FunctionalInterface
public interface ClusterPeerConnectionManagerSupplier {

    /** @return the manager */
    ClusterPeerConnectionManager get();
}
