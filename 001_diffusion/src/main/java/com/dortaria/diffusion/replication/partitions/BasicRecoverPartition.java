package com.dortaria.diffusion.replication.partitions;

import com.dortaria.diffusion.replication.topic.partitions.PartitionGeneration;

/**
 * Recovery when topics are not replicated: a claimed partition has no local state to restore.
 */
public final class BasicRecoverPartition implements RecoverPartition {

    @Override
    public void recoverPartition(PartitionGeneration partitionGeneration) {
    }
}
