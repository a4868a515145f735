package com.dortaria.diffusion.hazelcast.util;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.partition.PartitionService;

import net.jcip.annotations.ThreadSafe;

/**
 * Gives, for each partition, a map key that Hazelcast places in that partition.
 */
@ThreadSafe
public final class PartitionKeys {

    private final Integer[] theKeys;

    /**
     * @param hazelcast the Hazelcast instance, whose partitioning is used
     */
    public PartitionKeys(HazelcastInstance hazelcast) {
        final PartitionService partitions = hazelcast.getPartitionService();
        theKeys = new Integer[partitions.getPartitions().size()];
        for (int key = 0, found = 0; found < theKeys.length; key++) {
            final int partitionId = partitions.getPartition(key).getPartitionId();
            if (theKeys[partitionId] == null) {
                theKeys[partitionId] = key;
                found++;
            }
        }
    }

    /**
     * @param partitionId the partition id
     * @return the smallest non-negative integer key in the partition
     */
    public Integer getKeyForPartitionId(int partitionId) {
        return theKeys[partitionId];
    }
}
