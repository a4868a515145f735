package com.dortaria.diffusion.replication.topic.log;

/**
 * Assigns topics to partitions.
 */
public interface TopicPartitioning {

    /**
     * @param path the topic path
     * @return the partition whose log records the topic
     */
    int getPartition(String path);
}
