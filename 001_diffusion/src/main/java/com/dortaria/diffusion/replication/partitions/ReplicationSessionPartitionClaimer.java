package com.dortaria.diffusion.replication.partitions;

import com.dortaria.diffusion.replication.streams.ReplicationSession;

/**
 * A {@link PartitionClaimer} that also claims the partitions of a lost peer.
 */
public interface ReplicationSessionPartitionClaimer extends PartitionClaimer {

    /**
     * @param lostPeer the replication stream of the lost peer
     */
    void tryClaimLostPeersPartitions(ReplicationSession lostPeer);
}
