package com.dortaria.diffusion.replication.partitions;

import com.dortaria.diffusion.replication.topic.partitions.PartitionGeneration;

/**
 * Recovers the state of a partition that the local member has claimed.
 */
public interface RecoverPartition {

    /**
     * @param partitionGeneration the partition and the generation claimed
     */
    void recoverPartition(PartitionGeneration partitionGeneration);
}
