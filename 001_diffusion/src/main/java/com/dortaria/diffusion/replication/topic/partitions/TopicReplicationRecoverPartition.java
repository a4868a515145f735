package com.dortaria.diffusion.replication.topic.partitions;

import com.dortaria.diffusion.replication.partitions.RecoverPartition;

/**
 * Recovery when topics are replicated. It does not restore the topics of a claimed partition from
 * its log: it does nothing.
 */
public final class TopicReplicationRecoverPartition implements RecoverPartition {

    @Override
    public void recoverPartition(PartitionGeneration partitionGeneration) {
    }
}
