package com.dortaria.diffusion.api.config;

/**
 * The configuration of replication between the servers of a cluster.
 */
public interface ReplicationConfig {

    /** @return the configuration of session replication */
    EnabledConfig getSessionReplication();

    /** @return the configuration of configuration replication */
    EnabledConfig getConfigurationReplication();

    /** @return the configuration of topic replication */
    TopicReplicationConfig getTopicReplication();

    /** @return the replication provider, such as HAZELCAST */
    String getProvider();

    /** @return whether the cluster's members are found through Kubernetes */
    boolean isKubernetesEnabled();
}
