package com.dortaria.diffusion.replication.topic.log;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.partition.PartitionService;

import net.jcip.annotations.ThreadSafe;

/**
 * Assigns each topic to the Hazelcast partition of its path.
 */
@ThreadSafe
public final class TopicPartitioningImpl implements TopicPartitioning {

    private final PartitionService thePartitionService;

    /** @param hazelcast the Hazelcast instance, whose partitioning is used */
    public TopicPartitioningImpl(HazelcastInstance hazelcast) {
        thePartitionService = hazelcast.getPartitionService();
    }

    @Override
    public int getPartition(String path) {
        return thePartitionService.getPartition(path).getPartitionId();
    }
}
