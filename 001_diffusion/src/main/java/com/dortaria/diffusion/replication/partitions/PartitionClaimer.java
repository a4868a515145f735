package com.dortaria.diffusion.replication.partitions;

/**
 * Claims partitions for the local member.
 */
public interface PartitionClaimer {

    /**
     * Claims a partition, asynchronously, from the generation last known for it.
     *
     * @param partitionId the partition
     */
    void claimPartition(int partitionId);

    /**
     * Supplies the claimer lazily, breaking a cycle of dependencies.
     */
    @FunctionalInterface
    interface PartitionClaimerSupplier {
        /** @return the claimer */
        PartitionClaimer get();
    }
}
