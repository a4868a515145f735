package com.dortaria.diffusion.replication.topic.log;

import com.dortaria.diffusion.persistence.records.PersistenceRecord;
import com.hazelcast.map.EntryProcessor;

import java.util.Map;

/**
 * Appends a record to a partition log, if the log is still of the generation its writer claimed,
 * after the updates the log already holds.
 */
public final class AppendRecord implements EntryProcessor<Integer, PartitionLog, PartitionLog.AppendResult> {

    private static final long serialVersionUID = 1L;

    private final int theGeneration;
    private final PersistenceRecord theRecord;

    /**
     * @param generation the generation the writer claimed
     * @param record the record
     */
    public AppendRecord(int generation, PersistenceRecord record) {
        theGeneration = generation;
        theRecord = record;
    }

    @Override
    public PartitionLog.AppendResult process(Map.Entry<Integer, PartitionLog> entry) {
        final PartitionLog log = entry.getValue();
        if (log == null) {
            return PartitionLog.AppendResult.NOT_OWNER;
        }
        final PartitionLog.AppendResult result = log.append(theGeneration, log.getUpdate(), theRecord);
        entry.setValue(log);
        return result;
    }
}
