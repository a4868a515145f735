package com.dortaria.diffusion.replication.partitions;

import com.dortaria.diffusion.replication.topic.partitions.PartitionGeneration;

/**
 * Told of the partition generations that members publish when they claim partitions.
 */
public interface PartitionOwnershipListener {

    /**
     * @param partitionGeneration the generation a member has claimed (possibly the local one)
     */
    void onPartitionClaimedByPeer(PartitionGeneration partitionGeneration);
}
