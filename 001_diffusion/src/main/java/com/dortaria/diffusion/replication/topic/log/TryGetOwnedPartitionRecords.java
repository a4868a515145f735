package com.dortaria.diffusion.replication.topic.log;

import com.dortaria.diffusion.persistence.PersistenceRecords;
import com.hazelcast.core.ReadOnly;
import com.hazelcast.map.EntryProcessor;

import java.util.Map;

/**
 * Reads the records of a partition log if it is of the expected generation; otherwise gives null.
 */
public final class TryGetOwnedPartitionRecords implements EntryProcessor<Integer, PartitionLog, PersistenceRecords>, ReadOnly {

    private static final long serialVersionUID = 1L;

    private final int theGeneration;

    /**
     * @param generation the expected generation
     */
    public TryGetOwnedPartitionRecords(int generation) {
        theGeneration = generation;
    }

    @Override
    public PersistenceRecords process(Map.Entry<Integer, PartitionLog> entry) {
        final PartitionLog log = entry.getValue();
        return log != null && log.getGeneration() == theGeneration ? new PersistenceRecords(log.getRecords()) : null;
    }

    @Override
    public EntryProcessor<Integer, PartitionLog, PersistenceRecords> getBackupProcessor() {
        return null;
    }
}
