package com.dortaria.diffusion.replication.topic.log;

import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.command.commands.routing.SerialisedObjectContainer;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.persistence.PersistenceCompacter;
import com.dortaria.diffusion.persistence.PersistenceCompacterFactory;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.records.PersistenceRecord;
import com.dortaria.diffusion.replication.topic.InMemoryPersistenceIterator;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.NotThreadSafe;

/**
 * A stateful partition log for changes to table contents or subscriptions.
 *
 */
@NotThreadSafe
public final class PartitionLog {
    /**
     * The compacter and handler are not part of the serialised form. PartitionLogSerialiser
     * supplies a new compacter factory and handler on read.
     */
    private final transient PersistenceCompacter compacter;
    private final transient CompactionFailureHandler compactionFailureHandler;
    private final int partitionId;

    /**
     * -1 means no generation has been allocated yet, which is what the public constructor starts
     * with. newGeneration always moves it to at least 0.
     */
    private int generation;
    /**
     * Compare-and-set token for update(). It is bumped by every accepted operation and reset to 0
     * by newGeneration.
     */
    private int update;
    /**
     * If generation -1 and update 0 when a generation is allocated the file recovery
     * must be performed.
     */
    private boolean fileRecoveryComplete;

    private final SerialisedObjectContainer serialisedObjects;

    /**
     * Create an empty log.
     *
     * @param partitionId must be non-negative
     * @param compacterFactory must be non-null
     * @param compactionFailureHandler must be non-null
     */
    public PartitionLog(
        int partitionId,
        PersistenceCompacterFactory compacterFactory,
        CompactionFailureHandler compactionFailureHandler) {
        this(partitionId, -1, compacterFactory, compactionFailureHandler);
    }

    /**
     * Create a log with the given generation and updates initially zero.
     *
     * @param partitionId must be non-negative
     * @param generation the initial generation
     * @param compacterFactory must be non-null
     * @param compactionFailureHandler must be non-null
     */
    PartitionLog(
        int partitionId,
        int generation,
        PersistenceCompacterFactory compacterFactory,
        CompactionFailureHandler compactionFailureHandler) {
        // Starts with no records and no serialised objects, and file recovery not complete.
        this(partitionId, generation, 0, false, Collections.emptyList(), compacterFactory, compactionFailureHandler);
    }

    /**
     * Create a log with the given generation and updates.
     *
     * @param partitionId must be non-negative
     * @param generation the initial generation
     * @param update must be non-negative
     * @param isFileRecoveryCompleted if generation -1 and update 0 when a generation is allocated
     *        then the file recovery must be performed before normal writes can be performed
     * @param initialRecords the records to load into the log, must be non-null
     * @param serialisedObjects must be non-null
     * @param compacterFactory must be non-null
     * @param compactionFailureHandler must be non-null
     */
    PartitionLog(
        int partitionId,
        int generation,
        int update,
        boolean isFileRecoveryCompleted,
        List<PersistenceRecord> initialRecords,
        Collection<SerialisedObject> serialisedObjects,
        PersistenceCompacterFactory compacterFactory,
        CompactionFailureHandler compactionFailureHandler) {
        this(partitionId, generation, update, isFileRecoveryCompleted, serialisedObjects,
            compacterFactory, compactionFailureHandler);
        // Records are loaded after the delegated constructor has created the compacter.
        try {
            compacter.load(new InMemoryPersistenceIterator(initialRecords));
        }
        catch (PersistenceException | RuntimeException e) {
            I18nLogger.Translation message = I18nUtils.formatMessage("CLUSTERING_FAILED_TO_LOAD_PARTITION_LOG");
            // The handler receives the records as given, not the compacted ones, so the dump holds
            // exactly what was meant to be loaded.
            compactionFailureHandler.handleFailure(partitionId, initialRecords, e, message);
        }
    }

    /**
     * Create a log with no records loaded.
     */
    private PartitionLog(
        int partitionId,
        int generation,
        int update,
        boolean fileRecoveryComplete,
        Collection<SerialisedObject> initialSerialisedObjects,
        PersistenceCompacterFactory compacterFactory,
        CompactionFailureHandler compactionFailureHandler) {
        this.generation = generation;
        this.update = update;
        this.fileRecoveryComplete = fileRecoveryComplete;
        this.compacter = compacterFactory.newCompacter();
        this.compactionFailureHandler = compactionFailureHandler;
        this.partitionId = partitionId;
        this.serialisedObjects = new SerialisedObjectContainer(initialSerialisedObjects);
    }

    /**
     * Compact and append the given records to the log.
     *
     * @param expectedGeneration must be non-negative
     * @param expectedUpdate must be non-negative
     * @param newRecord must be non-null
     * @return the result of the append
     */
    public AppendResult append(
        int expectedGeneration,
        int expectedUpdate,
        PersistenceRecord newRecord) {
        return update(expectedGeneration, expectedUpdate, () ->
            appendRecord(newRecord));
    }

    /**
     * Compact and append the given records to the log.
     *
     * @param expectedGeneration must be non-negative
     * @param expectedUpdate must be non-negative
     * @param newRecord0 must be non-null
     * @param newRecord1 must be non-null
     * @return the result of the append
     */
    public AppendResult append(
        int expectedGeneration,
        int expectedUpdate,
        PersistenceRecord newRecord0,
        PersistenceRecord newRecord1) {
        // Both records are applied under a single update number, so the pair succeeds or is
        // rejected as a unit by the CAS check.
        return update(expectedGeneration, expectedUpdate, () -> {
            appendRecord(newRecord0);
            appendRecord(newRecord1);
        });
    }

    /**
     * Compact and append the given records to the log.
     *
     * @param expectedGeneration must be non-negative
     * @param expectedUpdate must be non-negative
     * @param newRecords must be non-null
     * @return the result of the append
     */
    public AppendResult append(
        int expectedGeneration,
        int expectedUpdate,
        Collection<PersistenceRecord> newRecords) {
        // An empty collection still consumes an update number and returns SUCCESS.
        return update(expectedGeneration, expectedUpdate, () ->
            newRecords.forEach(this::appendRecord));
    }

    private void appendRecord(PersistenceRecord record) {
        // A compaction failure is handed to the handler and not rethrown. Any remaining records
        // are still compacted, and the caller still gets SUCCESS.
        try {
            compacter.compact(record);
        }
        catch (PersistenceException | RuntimeException e) {
            I18nLogger.Translation message = I18nUtils.formatMessage("CLUSTERING_FAILED_TO_COMPACT_PARTITION_LOG");
            // The handler is passed the compacted state as it stands after the failure, not the
            // record that failed.
            this.compactionFailureHandler.handleFailure(this.partitionId, this.compacter.compactedRecords(), e, message);
        }
    }

    /**
     * Atomically marks the file recovery of this log as complete.
     *
     * @param expectedGeneration the expected generation number
     * @param expectedUpdate the expected update number
     * @return the result of the operation
     */
    public AppendResult markFileRecoveryComplete(
        int expectedGeneration,
        int expectedUpdate) {
        // This consumes an update number like any write, so later writers must expect update + 1.
        return update(expectedGeneration, expectedUpdate, () ->
            fileRecoveryComplete = true);
    }

    /**
     * Updates the log when the caller is the owner and there
     * have been no concurrent updates since the expected update generation.
     *
     * @param expectedGeneration the expected generation number
     * @param expectedUpdate the expected update number
     * @param readWriteOperation the operation to perform
     * @return the result
     */
    private AppendResult update(int expectedGeneration, int expectedUpdate, Runnable readWriteOperation) {
        // Generation is checked before update, so a stale owner always gets NOT_OWNER, even if its
        // update number happens to match.
        if (expectedGeneration != generation) {
            return AppendResult.NOT_OWNER;
        }

        if (expectedUpdate != update) {
            return AppendResult.UPDATE_CAS_FAILURE;
        }

        // The counter is bumped before the operation runs. An operation that throws still consumes
        // the update number.
        update++;
        readWriteOperation.run();
        return AppendResult.SUCCESS;
    }

    /**
     * Returns the compacted records in the log.
     *
     * @return the records
     */
    public List<PersistenceRecord> getRecords() {
        return compacter.compactedRecords();
    }

    /**
     * Atomically adds a serialised object to this log.
     *
     * @param expectedGeneration the expected generation, must be non-negative
     * @param expectedUpdate the expected update number, must be non-negative
     * @param object the object to add, must be non-null
     * @return the result of adding the object to the log
     */
    public AppendResult addSerialisedObject(
        int expectedGeneration,
        int expectedUpdate,
        SerialisedObject object) {

        return update(expectedGeneration, expectedUpdate, () -> serialisedObjects.add(object));
    }

    /**
     * Atomically removes a serialised object from this log.
     *
     * @param expectedGeneration the expected generation, must be non-negative
     * @param expectedUpdate the expected update number, must be non-negative
     * @param key the key of the object to remove, must be non-null
     * @return the result of removing the object from the log
     */
    public AppendResult removeSerialisedObject(
        int expectedGeneration,
        int expectedUpdate,
        SerialisedKey key) {

        return update(expectedGeneration, expectedUpdate, () -> serialisedObjects.remove(key));
    }

    /**
     * Returns the set of serialised objects within the log at this point in time.
     *
     * @return the set of objects held in the log, not null
     */
    public SerialisedObjects getSerialisedObjects() {
        return new SerialisedObjects(serialisedObjects.getAll());
    }

    /**
     * Returns a new generation based on highest known generation.
     * This also sets the update count to zero.
     *
     * @param highestKnownPartitionGeneration the highest known generation
     *            for this partition id (or -1)
     * @return the new generation number
     */
    public int newGeneration(int highestKnownPartitionGeneration) {
        // Resetting update here means the new owner's first write must expect update 0.
        update = 0;
        // The result is always greater than both inputs. For example, 5 and 3 give 6, and -1 and
        // -1 give 0.
        generation = Math.max(highestKnownPartitionGeneration, generation) + 1;
        return generation;
    }

    public int getGeneration() {
        return generation;
    }

    public int getUpdate() {
        return update;
    }

    int getPartitionId() {
        return partitionId;
    }

    /**
     * Returns the status of this log's file recovery.
     *
     * @return true if file recovery is complete, false otherwise
     */
    public boolean isFileRecoveryComplete() {
        return fileRecoveryComplete;
    }

    public RangeQueryResult rangeQuery(String path, RangeQueryParameters parameters) {
        return compacter.rangeQuery(path, parameters);
    }

    /**
     * Covers every field that equals compares; the compacter and handler are left out of both.
     */
    @Override
    public int hashCode() {
        int result = generation;
        result = 31 * result + partitionId;
        result = 31 * result + update;
        result = 31 * result + getRecords().hashCode();
        result = 31 * result + serialisedObjects.hashCode();
        result = 31 * result + Boolean.hashCode(fileRecoveryComplete);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (!(o instanceof PartitionLog)) { return false; }
        PartitionLog other = (PartitionLog) o;
        return partitionId == other.partitionId
            && generation == other.generation
            && update == other.update
            && fileRecoveryComplete == other.fileRecoveryComplete
            && serialisedObjects.equals(other.serialisedObjects)
            && getRecords().equals(other.getRecords());
    }

    @Override
    public String toString() {
        // Records are left out, and serialised objects appear only as a count.
        return "PartitionLog partitionId="
            + partitionId
            + " generation="
            + generation
            + " update="
            + update
            + " fileRecoveryComplete="
            + fileRecoveryComplete
            + " serialised object count="
            + serialisedObjects.size();
    }

    /**
     * Result of an update to a partition log.
     *
     */
    public enum AppendResult {
        /** The append was successful. */
        SUCCESS,

        /** The append failed because of a generation mismatch. */
        NOT_OWNER,

        /** The append failed due to an update number mismatch. */
        UPDATE_CAS_FAILURE
    }
}
