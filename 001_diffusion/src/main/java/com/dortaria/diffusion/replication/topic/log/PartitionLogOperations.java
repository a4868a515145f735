package com.dortaria.diffusion.replication.topic.log;

import com.hazelcast.map.EntryProcessor;
import com.dortaria.diffusion.persistence.PersistenceRecords;
import com.dortaria.diffusion.replication.partitions.ClaimPartition;
import com.dortaria.diffusion.replication.partitions.ClaimPartitionResult;
import com.dortaria.diffusion.replication.topic.partitions.PartitionGeneration;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;

import java.util.concurrent.CompletionStage;

/**
 * Interface for modifying the {@link PartitionLog}s stored in the grid.
 */
public interface PartitionLogOperations {
    /** The name of the map containing partition log objects */
    String PARTITION_LOG_MAP = "df.hz.partitionlogs";

    /**
     * Asynchronously claims ownership of a partition.
     *
     * @param partitionId the partition to claim
     * @param claim the {@link ClaimPartition} entry processor
     * @return a {@link CompletionStage} future that can be used
     *         to retrieve the result of the claim
     */
    CompletionStage<ClaimPartitionResult> claimPartition(int partitionId,
        ClaimPartition claim);

    /**
     * Append one or more records to the specified partition log.
     *
     * @param partitionId the partition to append to
     * @param processor the {@link EntryProcessor} that will perform the append
     * @return the result of the append
     */
    PartitionLog.AppendResult append(int partitionId,
        EntryProcessor<Integer, PartitionLog, PartitionLog.AppendResult> processor);

    /**
     * Asynchronously append one or more records to the specified partition log.
     *
     * @param partitionId the partition to append to
     * @param processor the {@link EntryProcessor} that will perform the append
     * @return a {@link CompletionStage} future that can be used
     *         to retrieve the result of the append
     */
    CompletionStage<PartitionLog.AppendResult> appendAsync(int partitionId,
        EntryProcessor<Integer, PartitionLog, PartitionLog.AppendResult> processor);

    /**
     * Synchronously get any committed serialised objects held in the identified partition, if the generation
     * of the partition is the same as the specified generation.
     *
     * @param partitionGeneration the partition id and generation to try to read
     * @return the serialised objects of the partition
     */
    SerialisedObjects tryGetOwnedSerialisedObjects(PartitionGeneration partitionGeneration);

    /**
     * Synchronously get the committed records held in the identified partition, if the generation
     * of the partition is the same as the specified generation.
     *
     * @param partitionGeneration the required partition generation
     * @return the records of the partition
     */
    PersistenceRecords tryGetOwnedPartitionRecords(PartitionGeneration partitionGeneration);

    /**
     * Range query the given partition.
     *
     * @param partition the partition to query
     * @param path the path of the data structure to query
     * @param parameters the range query parameters
     * @return future containing the result of the query
     */
    CompletionStage<RangeQueryResult> rangeQuery(int partition, String path, RangeQueryParameters parameters);
}
