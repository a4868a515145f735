package com.dortaria.diffusion.replication.topic.log;

import com.hazelcast.core.ReadOnly;
import com.hazelcast.map.EntryProcessor;

import java.util.Map;

/**
 * Reads the serialised objects of a partition log if it is of the expected generation; otherwise
 * gives null.
 */
public final class TryGetOwnedSerialisedObjects implements EntryProcessor<Integer, PartitionLog, SerialisedObjects>, ReadOnly {

    private static final long serialVersionUID = 1L;

    private final int theGeneration;

    /**
     * @param generation the expected generation
     */
    public TryGetOwnedSerialisedObjects(int generation) {
        theGeneration = generation;
    }

    @Override
    public SerialisedObjects process(Map.Entry<Integer, PartitionLog> entry) {
        final PartitionLog log = entry.getValue();
        return log != null && log.getGeneration() == theGeneration ? log.getSerialisedObjects() : null;
    }

    @Override
    public EntryProcessor<Integer, PartitionLog, SerialisedObjects> getBackupProcessor() {
        return null;
    }
}
