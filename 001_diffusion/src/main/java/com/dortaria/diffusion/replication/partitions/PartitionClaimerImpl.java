/*
 * Claims partitions for the local member by running a ClaimPartition, tagged with the local
 * "diffusion.id", through PartitionLogOperations and reacting asynchronously to the result. A
 * non-null result is recorded with PartitionOwners, together with the recovery action, and
 * published on the shared generation topic so peers learn of the new generation. A null result, or
 * a failure other than the Hazelcast instance shutting down, leads to a retry. The retry happens
 * only while PartitionOwners still reports the generation the claim started from. Claims start
 * either for a single partition, or for every partition recorded against a replication session
 * that has been lost.
 */
package com.dortaria.diffusion.replication.partitions;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceNotActiveException;
import com.hazelcast.topic.ITopic;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.persistence.PersistenceCompacterFactory;
import com.dortaria.diffusion.replication.streams.ReplicationSession;
import com.dortaria.diffusion.replication.topic.log.CompactionFailureHandler;
import com.dortaria.diffusion.replication.topic.log.PartitionLogOperations;
import com.dortaria.diffusion.replication.topic.partitions.PartitionGeneration;
import com.dortaria.diffusion.utils.ExceptionUtils;

import org.slf4j.Logger;

/**
 * {@link PartitionClaimer} implementation.
 */
public final class PartitionClaimerImpl implements ReplicationSessionPartitionClaimer {
    private static final Logger LOG = I18nLogger.getLogger(PartitionClaimerImpl.class);
    private final PersistenceCompacterFactory compacterFactory;
    private final RecoverPartition recoverPartition;
    private final CompactionFailureHandler compactionFailureHandler;
    private final PartitionOwners partitionOwners;
    private final ITopic<PartitionGeneration> generationTopic;
    private final PartitionLogOperations partitionLogOperations;
    /**
     * The attribute ClaimPartition compares on the owner; it is read once, at construction.
     */
    private final String localId;

    /**
     * Constructor.
     *
     * @param hazelcast               Hazelcast instance.
     * @param compacterFactory        Compacter factory for the partition.
     * @param recoverPartition        Partition replication recovery.
     * @param compactionFailureHandler Compaction failure handler.
     * @param partitionOwners         Partition ownership tracker.
     * @param partitionLogOperations  Partition log operations interface.
     */
    public PartitionClaimerImpl(
            HazelcastInstance hazelcast,
            PersistenceCompacterFactory compacterFactory,
            RecoverPartition recoverPartition,
            CompactionFailureHandler compactionFailureHandler,
            PartitionOwners partitionOwners,
            PartitionLogOperations partitionLogOperations) {

        this.compacterFactory = compacterFactory;
        this.recoverPartition = recoverPartition;
        this.compactionFailureHandler = compactionFailureHandler;
        this.partitionOwners = partitionOwners;
        // The same topic that PartitionMigrationWatcher subscribes to, so published claims reach
        // that listener on every member.
        this.generationTopic = hazelcast.getTopic(PartitionMigrationWatcher.GENERATION_TOPIC);
        this.partitionLogOperations = partitionLogOperations;
        this.localId = hazelcast.getCluster().getLocalMember().getAttribute("diffusion.id");
    }

    @Override
    public void tryClaimLostPeersPartitions(ReplicationSession lostPeer) {
        // Each partition recorded against the lost session is claimed using the generation
        // recorded for it.
        partitionOwners.forAllPartitionsOwnedByReplicationStream(lostPeer,
                generation -> makeClaim(generation.getPartition(), generation.getGeneration()));
    }

    /**
     * Asynchronously claim a partition.
     */
    private void makeClaim(int partitionId, int originalGenerationId) {
        LOG.trace("makeClaim " + partitionId);
        // The generation recorded for the partition becomes the claim's lastKnownGeneration, from
        // which the new generation is started.
        ClaimPartition claimPartition = new ClaimPartition(localId, compacterFactory, compactionFailureHandler, originalGenerationId);
        try {
            this.partitionLogOperations.claimPartition(partitionId, claimPartition)
                    .thenAccept(result -> {
                        // Null means the local member was not the partition's owner when the
                        // processor ran.
                        if (result == null) {
                            LOG.trace("Failed to claim partition {}", partitionId);
                            maybeRetryClaim(partitionId, originalGenerationId);
                        }
                        else {
                            final PartitionGeneration notification = new PartitionGeneration(
                                    partitionId, result.getNewGeneration(), result.isFileRecoveryComplete());
                            LOG.trace("Claimed partition: {}", notification);
                            partitionOwners.onPartitionClaimed(notification, recoverPartition);
                            generationTopic.publish(notification);
                        }
                    })
                    .exceptionally(t -> {
                        // Shutdown failures are neither logged at info nor retried; any other
                        // failure is logged and retried.
                        if (!ExceptionUtils.causeIs(t, HazelcastInstanceNotActiveException.class)) {
                            LOG.info("CLUSTERING_FAILED_TO_CLAIM_PARTITION", partitionId, t);
                            maybeRetryClaim(partitionId, originalGenerationId);
                        }
                        return null;
                    });
        }
        catch (HazelcastInstanceNotActiveException e) {
            LOG.trace("Failed to claim partition {}. Server shutting down.", partitionId, e);
        }
    }

    private void maybeRetryClaim(int partitionId, int originalGenerationId) {
        this.partitionOwners.forPartition(partitionId, (generation, owned) -> {
            // Retries only if the recorded generation has not moved on. Example: a claim started
            // at generation 4 is retried while owners still report 4, and dropped once they report
            // 5.
            if (originalGenerationId == generation.getGeneration()) {
                makeClaim(partitionId, originalGenerationId);
            }
            return null;
        });
    }

    @Override
    public void claimPartition(int partitionId) {
        partitionOwners.forPartition(partitionId, (generation, owned) -> {
            // Uses the generation currently recorded for the partition as the claim's starting
            // point.
            makeClaim(partitionId, generation.getGeneration());
            return null;
        });
    }

}
