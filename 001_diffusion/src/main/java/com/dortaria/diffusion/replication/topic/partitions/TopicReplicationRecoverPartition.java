package com.dortaria.diffusion.replication.topic.partitions;

import com.dortaria.diffusion.replication.partitions.RecoverPartition;

/**
 * Recovery when topics are replicated. Restoring the topics of a claimed partition from its log
 * is not written yet, so this does nothing.
 */
public final class TopicReplicationRecoverPartition implements RecoverPartition {

    @Override
    public void recoverPartition(PartitionGeneration partitionGeneration) {
    }
}
