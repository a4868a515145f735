package com.dortaria.diffusion.replication.topic.log;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.EntryProcessor;
import com.hazelcast.map.IMap;
import com.dortaria.diffusion.hazelcast.util.PartitionKeys;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.persistence.PersistenceRecords;
import com.dortaria.diffusion.replication.partitions.ClaimPartition;
import com.dortaria.diffusion.replication.partitions.ClaimPartitionResult;
import com.dortaria.diffusion.replication.partitions.PartitionClaimer;
import com.dortaria.diffusion.replication.partitions.PartitionClaimer.PartitionClaimerSupplier;
import com.dortaria.diffusion.replication.topic.log.PartitionLog.AppendResult;
import com.dortaria.diffusion.replication.topic.partitions.PartitionGeneration;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;

import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Implementation of {@link PartitionLogOperations}.
 */
@Immutable
public final class PartitionLogOperationsImpl implements PartitionLogOperations {
    private static final Logger LOG = I18nLogger.getLogger(PartitionLogOperationsImpl.class);

    private final PartitionKeys partitionKeys;
    /**
     * Keys are chosen by PartitionKeys, not raw partition ids.
     */
    private final IMap<Integer, PartitionLog> logMap;
    private final PartitionClaimerSupplier partitionClaimerSupplier;

    /**
     * Constructor.
     *
     * @param hazelcast the Hazelcast instance to use, must be non-null
     * @param partitionKeys helper for getting appropriate map keys for partitions, must be non-null
     * @param partitionClaimerSupplier supplier of {@link PartitionClaimer}, must be non-null
     */
    public PartitionLogOperationsImpl(HazelcastInstance hazelcast, PartitionKeys partitionKeys,
            PartitionClaimerSupplier partitionClaimerSupplier) {

        this.partitionKeys = partitionKeys;
        this.partitionClaimerSupplier = partitionClaimerSupplier;
        this.logMap = hazelcast.getMap(PARTITION_LOG_MAP);
    }

    /**
     * Execute the given {@link EntryProcessor} on the specified partition's key, characterised by
     * having a key that is hosted by the node that owns the partition.
     *
     * @param partitionId the partition id, must be non-negative
     * @param entryProcessor the processor to execute, must be non-null
     * @return the result of the entry processor
     */
    private <R> R executeOnPartition(
            int partitionId,
            EntryProcessor<Integer, PartitionLog, R> entryProcessor) {

        // Blocks until the processor has run on the member that holds the key.
        return logMap.executeOnKey(toPartitionKey(partitionId), entryProcessor);
    }

    private <R> CompletionStage<R> submitToPartition(
            int partitionId,
            EntryProcessor<Integer, PartitionLog, R> entryProcessor) {

        return logMap.submitToKey(toPartitionKey(partitionId), entryProcessor);
    }

    /**
     * Get the map key for the partition log for the specified partition.
     *
     * @param partitionId the partition id, must be non-negative
     * @return the partition log map key for the partition
     */
    private Integer toPartitionKey(int partitionId) {
        // The key is chosen so that its entry lives on the node that owns the partition.
        return partitionKeys.getKeyForPartitionId(partitionId);
    }

    private void handleUpdateCASFailure(int partitionId, AppendResult result) {
        // Only a CAS failure triggers a reclaim. NOT_OWNER is returned with no further action.
        if (result == AppendResult.UPDATE_CAS_FAILURE) {
            // On an update CAS failure, attempt to reestablish ownership of the partition
            LOG.debug("UPDATE_CAS_FAILURE for partition {}", partitionId);
            // The claim's result is not awaited or checked here.
            partitionClaimerSupplier.get().claimPartition(partitionId);
        }
    }

    @Override
    public CompletionStage<ClaimPartitionResult> claimPartition(int partitionId, ClaimPartition claim) {
        return submitToPartition(partitionId, claim);
    }

    @Override
    public AppendResult append(
            int partitionId,
            EntryProcessor<Integer, PartitionLog, AppendResult> processor) {

        AppendResult result = executeOnPartition(partitionId, processor);
        // The reclaim is started before returning, but the caller still receives
        // UPDATE_CAS_FAILURE and must retry.
        handleUpdateCASFailure(partitionId, result);
        return result;
    }

    @Override
    public CompletionStage<AppendResult> appendAsync(
            int partitionId,
            EntryProcessor<Integer, PartitionLog, AppendResult> processor) {

        CompletionStage<AppendResult> result = submitToPartition(partitionId, processor);

        // Callers get the original stage, so they never wait for the reclaim. If the stage
        // completes exceptionally, this callback does not run.
        result.thenAcceptAsync(r -> handleUpdateCASFailure(partitionId, r));

        return result;
    }

    @Override
    public SerialisedObjects tryGetOwnedSerialisedObjects(PartitionGeneration pg) {
        // The read is done by a processor holding the expected generation, so the generation
        // comparison happens on the member that holds the log.
        return executeOnPartition(pg.getPartition(), new TryGetOwnedSerialisedObjects(pg.getGeneration()));
    }

    @Override
    public PersistenceRecords tryGetOwnedPartitionRecords(PartitionGeneration pg) {
        return executeOnPartition(pg.getPartition(), new TryGetOwnedPartitionRecords(pg.getGeneration()));
    }

    @Override
    public CompletionStage<RangeQueryResult> rangeQuery(
            int partition,
            String path,
            RangeQueryParameters parameters) {
        // Unlike the tryGetOwned reads, no generation is passed, so this queries whatever log the
        // map currently holds.
        return submitToPartition(partition, new RangeQueryProcessor(path, parameters));
    }
}
