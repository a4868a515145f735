package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.EnabledConfig;
import com.dortaria.diffusion.api.config.ReplicationConfig;
import com.dortaria.diffusion.api.config.TopicReplicationConfig;

import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * The replication configuration: by default nothing is replicated.
 */
@Immutable
public final class ReplicationConfigImpl implements ReplicationConfig {

    private final EnabledConfig sessionReplication = new EnabledConfig(false);
    private final EnabledConfig configurationReplication = new EnabledConfig(false);
    private final TopicReplicationConfig topicReplication = new TopicReplicationConfig(false, Set.of(), Set.of());

    @Override
    public EnabledConfig getSessionReplication() {
        return sessionReplication;
    }

    @Override
    public EnabledConfig getConfigurationReplication() {
        return configurationReplication;
    }

    @Override
    public TopicReplicationConfig getTopicReplication() {
        return topicReplication;
    }

    @Override
    public String getProvider() {
        return "HAZELCAST";
    }

    @Override
    public boolean isKubernetesEnabled() {
        return false;
    }
}
