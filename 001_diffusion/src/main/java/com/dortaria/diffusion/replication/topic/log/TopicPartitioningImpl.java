package com.dortaria.diffusion.replication.topic.log;

/**
 * Assigns topics to partitions.
 */
public final class TopicPartitioningImpl implements TopicPartitioning {
}
