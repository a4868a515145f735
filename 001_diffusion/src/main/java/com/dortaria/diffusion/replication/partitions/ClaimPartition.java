/*
 * Runs as a Hazelcast entry processor on the entry whose key selects a partition and whose value
 * is that partition's PartitionLog. On the key's owner it first checks that the requested
 * memberUUID equals the local member's "diffusion.id" attribute, and returns null if not.
 * Otherwise it reuses or creates the log and starts a new generation from lastKnownGeneration. It
 * then writes the log back and returns the new generation with the file-recovery flag. Only after
 * such a successful claim does it create a BackupClaimPartition, which repeats the same log update
 * on backup replicas without the owner check.
 */
package com.dortaria.diffusion.replication.partitions;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceAware;
import com.hazelcast.map.EntryProcessor;
import com.hazelcast.partition.Partition;
import com.dortaria.diffusion.persistence.PersistenceCompacterFactory;
import com.dortaria.diffusion.replication.topic.log.CompactionFailureHandler;
import com.dortaria.diffusion.replication.topic.log.PartitionLog;

import java.util.Map;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry processor for managing claiming of partitions onto individual
 * servers.
 */
@ThreadSafe
public final class ClaimPartition implements EntryProcessor<Integer, PartitionLog, ClaimPartitionResult>, HazelcastInstanceAware {
    private static final Logger LOG = LoggerFactory.getLogger(ClaimPartition.class);

    /**
     * Fixes the serialized form of this processor, which carries memberUUID and
     * lastKnownGeneration but none of the transient fields.
     */
    private static final long serialVersionUID = -2434860634854490321L;

    /**
     * HazelCast instance. Injected on partition owner.
     */
    private transient HazelcastInstance hz;

    /**
     * BackupClaimPartition entry processor. Initialized on partition owner and
     * sent to backups.
     */
    private transient BackupClaimPartition backupProcessor = null;

    /**
     * Compacter factory for the claimed partition. Not serialized.
     */
    private final transient PersistenceCompacterFactory compacterFactory;

    /**
     * For notification of persistence compaction errors.
     */
    private final transient CompactionFailureHandler compactionFailureHandler;

    /**
     * Compared with the local member's "diffusion.id" attribute, not with a Hazelcast member UUID.
     */
    private final String memberUUID;

    /**
     * Handed to PartitionLog.newGeneration, both here and in the backup processor.
     */
    private final int lastKnownGeneration;

    /**
     * Constructor.
     *
     * @param memberUUID               The server that wants to claim the partition.
     * @param compacterFactory         Compacter factory for the claimed partition.
     * @param compactionFailureHandler For notification of persistence compaction errors.
     * @param lastKnownGeneration      The last known good generation for this partition.
     */
    public ClaimPartition(
            String memberUUID,
            PersistenceCompacterFactory compacterFactory,
            CompactionFailureHandler compactionFailureHandler,
            int lastKnownGeneration) {

        this.compacterFactory = compacterFactory;
        this.compactionFailureHandler = compactionFailureHandler;
        this.memberUUID = memberUUID;
        this.lastKnownGeneration = lastKnownGeneration;
    }

    @Override
    public void setHazelcastInstance(HazelcastInstance hazelcastInstance) {
        this.hz = hazelcastInstance;
    }

    @Override
    public ClaimPartitionResult process(Map.Entry<Integer, PartitionLog> entry) {
        // The partition is looked up from the entry key, and its id is what a newly created log is
        // given.
        final Partition partition = hz.getPartitionService().getPartition(entry.getKey());
        // The processor runs where the key is owned, so this compares the requester with the
        // member that actually holds the partition.
        final String currentOwnerId = hz.getCluster().getLocalMember().getAttribute("diffusion.id");
        if (!memberUUID.equals(currentOwnerId)) {
            LOG.trace("Attempt to claim partition {} by non-owner {}, owned by {}", partition, memberUUID, currentOwnerId);
            // A null result reports a refused claim; the caller then decides whether to retry.
            // backupProcessor stays null, so no backup processor is produced for this call.
            return null;
        }

        final PartitionLog log = claimPartition(entry, compacterFactory, compactionFailureHandler, partition.getPartitionId(), lastKnownGeneration);
        // Created only after the owner has updated its log, with the same generation, so the
        // backups apply an identical update.
        backupProcessor = new BackupClaimPartition(compacterFactory, compactionFailureHandler, lastKnownGeneration);
        return new ClaimPartitionResult(log.getGeneration(), log.isFileRecoveryComplete());
    }

    @Override
    public BackupClaimPartition getBackupProcessor() {
        return backupProcessor;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    @Override
    public boolean equals(Object o) {
        // Equality depends only on memberUUID; two claims by the same member with different
        // generations compare equal.
        if (o == this) {
            return true;
        }
        if (o instanceof ClaimPartition) {
            return memberUUID.equals(((ClaimPartition) o).memberUUID);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return memberUUID.hashCode();
    }

    private static PartitionLog claimPartition(
            Map.Entry<Integer, PartitionLog> entry,
            PersistenceCompacterFactory compacterFactory,
            CompactionFailureHandler compactionFailureHandler,
            int partitionId,
            int lastKnownGeneration) {

        final PartitionLog existing = entry.getValue();
        // An existing log is kept with its state, and a new one is made only when the entry is
        // empty.
        final PartitionLog log = existing != null ? existing : new PartitionLog(
                partitionId, compacterFactory, compactionFailureHandler);
        log.newGeneration(lastKnownGeneration);
        // Writing the value back is what makes the entry processor's change persist in the map,
        // even when the log object was already there.
        entry.setValue(log);
        LOG.trace("claimPartition {}", entry);
        return log;
    }

    String getMemberUUID() {
        return memberUUID;
    }

    int getLastKnownGeneration() {
        return lastKnownGeneration;
    }

    /**
     * Simple entry processor that calls {@link PartitionLog#newGeneration(int)}
     * on the backup.
     */
    @ThreadSafe
    public static final class BackupClaimPartition implements EntryProcessor<Integer, PartitionLog, ClaimPartitionResult>, HazelcastInstanceAware {
        private static final long serialVersionUID = -5322105664294783009L;

        /**
         * HazelCast instance. Injected on partition owner.
         */
        private transient HazelcastInstance hz;

        private final transient PersistenceCompacterFactory compacterFactory;

        private final transient CompactionFailureHandler compactionFailureHandler;

        private final int lastKnownGeneration;

        BackupClaimPartition(
                PersistenceCompacterFactory compacterFactory,
                CompactionFailureHandler compactionFailureHandler,
                int lastKnownGeneration) {

            this.compacterFactory = compacterFactory;
            this.compactionFailureHandler = compactionFailureHandler;
            this.lastKnownGeneration = lastKnownGeneration;
        }

        @Override
        public ClaimPartitionResult process(Map.Entry<Integer, PartitionLog> entry) {
            // The partition id is derived the same way as on the owner, so a log created on a
            // backup gets the same id.
            final Partition partition = hz.getPartitionService().getPartition(entry.getKey());
            ClaimPartition.claimPartition(entry, compacterFactory, compactionFailureHandler, partition.getPartitionId(), lastKnownGeneration);
            // The backup's result is not used, so null is returned.
            return null;
        }

        @Override
        public String toString() {
            return this.getClass().getSimpleName();
        }

        @Override
        public boolean equals(Object o) {
            // Every BackupClaimPartition equals every other, whatever its generation; hashCode
            // matches this by using the class hash.
            return o instanceof BackupClaimPartition;
        }

        @Override
        public int hashCode() {
            return BackupClaimPartition.class.hashCode();
        }

        @Override
        public void setHazelcastInstance(HazelcastInstance hazelcastInstance) {
            this.hz = hazelcastInstance;
        }

        int getLastKnownGeneration() {
            return lastKnownGeneration;
        }
    }
}
