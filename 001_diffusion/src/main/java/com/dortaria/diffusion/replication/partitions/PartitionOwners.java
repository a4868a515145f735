package com.dortaria.diffusion.replication.partitions;

import com.dortaria.diffusion.replication.streams.ReplicationSession;
import com.dortaria.diffusion.replication.topic.partitions.PartitionGeneration;

import java.util.function.BiFunction;
import java.util.function.Consumer;

/**
 * Tracks the latest generation of each partition and which member claimed it.
 */
public interface PartitionOwners {

    /**
     * @param session the replication stream of a peer
     * @param action called with the generation of each partition the peer claimed last
     */
    void forAllPartitionsOwnedByReplicationStream(ReplicationSession session, Consumer<PartitionGeneration> action);

    /**
     * @param partitionId the partition
     * @param function given the partition's latest generation and whether the local member owns it
     * @return the function's result
     */
    <R> R forPartition(int partitionId, BiFunction<PartitionGeneration, Boolean, R> function);

    /**
     * Records a claim by the local member and recovers the partition.
     *
     * @param partitionGeneration the generation claimed
     * @param recoverPartition recovers the partition
     */
    void onPartitionClaimed(PartitionGeneration partitionGeneration, RecoverPartition recoverPartition);
}
