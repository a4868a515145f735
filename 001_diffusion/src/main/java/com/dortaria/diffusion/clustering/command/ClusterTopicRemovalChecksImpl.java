package com.dortaria.diffusion.clustering.command;

import com.dortaria.diffusion.clustering.peers.ClusterPeerConnectionManager;
import com.dortaria.diffusion.replication.partitions.PartitionOwners;
import com.dortaria.diffusion.replication.topic.log.TopicPartitioning;

/**
 * Checks across the cluster whether topics may be removed. No code calls it.
 */
public final class ClusterTopicRemovalChecksImpl {

    /**
     * @param partitionOwners the owners of the partitions
     * @param topicPartitioning the partitions of the topics
     * @param peerConnectionManager the connections to the other servers
     */
    public ClusterTopicRemovalChecksImpl(
        PartitionOwners partitionOwners,
        TopicPartitioning topicPartitioning,
        ClusterPeerConnectionManager peerConnectionManager) {
    }
}
