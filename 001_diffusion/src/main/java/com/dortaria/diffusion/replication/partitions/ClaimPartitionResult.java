package com.dortaria.diffusion.replication.partitions;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * The result of a successful {@link ClaimPartition}.
 */
@Immutable
public final class ClaimPartitionResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int theNewGeneration;
    private final boolean isFileRecoveryComplete;

    /**
     * @param newGeneration the generation the claim started
     * @param fileRecoveryComplete whether the partition's log has been recovered from files
     */
    public ClaimPartitionResult(int newGeneration, boolean fileRecoveryComplete) {
        theNewGeneration = newGeneration;
        isFileRecoveryComplete = fileRecoveryComplete;
    }

    /** @return the generation the claim started */
    public int getNewGeneration() {
        return theNewGeneration;
    }

    /** @return whether the partition's log has been recovered from files */
    public boolean isFileRecoveryComplete() {
        return isFileRecoveryComplete;
    }
}
