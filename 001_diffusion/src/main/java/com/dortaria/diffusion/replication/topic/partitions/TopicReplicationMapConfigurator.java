/*
 * Adjusts a node's Hazelcast configuration so that the map named df.hz.partitionlogs keeps its
 * entries in OBJECT in-memory format.
 */
package com.dortaria.diffusion.replication.topic.partitions;

import com.hazelcast.config.Config;
import com.hazelcast.config.InMemoryFormat;
import com.dortaria.diffusion.replication.hazelcast.HazelcastConfigurator;

public final class TopicReplicationMapConfigurator implements HazelcastConfigurator {

    @Override
    public void configureNode(final Config config) {
        // OBJECT format keeps values deserialised in memory instead of in Hazelcast's default
        // binary form.
        configureMap(config, "df.hz.partitionlogs", mapConfig -> mapConfig.setInMemoryFormat(InMemoryFormat.OBJECT));
    }
}
