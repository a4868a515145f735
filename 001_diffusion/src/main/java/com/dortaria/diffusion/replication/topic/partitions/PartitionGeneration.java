package com.dortaria.diffusion.replication.topic.partitions;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * A generation of a partition: each claim of the partition starts a new one.
 */
@Immutable
public final class PartitionGeneration implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int thePartition;
    private final int theGeneration;
    private final boolean isFileRecoveryComplete;

    /**
     * @param partition the partition id
     * @param generation the generation, -1 before the first claim
     * @param fileRecoveryComplete whether the partition's log has been recovered from files
     */
    public PartitionGeneration(int partition, int generation, boolean fileRecoveryComplete) {
        thePartition = partition;
        theGeneration = generation;
        isFileRecoveryComplete = fileRecoveryComplete;
    }

    /** @return the partition id */
    public int getPartition() {
        return thePartition;
    }

    /** @return the generation */
    public int getGeneration() {
        return theGeneration;
    }

    @Override
    public String toString() {
        return "partition " + thePartition + " generation " + theGeneration
            + (isFileRecoveryComplete ? " recovered" : " not recovered");
    }
}
