package com.dortaria.diffusion.replication.hazelcast;

import com.hazelcast.config.Config;
import com.hazelcast.config.MapConfig;

import java.util.function.Consumer;

/**
 * Adds a part of the configuration of the local Hazelcast member.
 */
public interface HazelcastConfigurator {

    /**
     * @param config the member's configuration, before the member starts
     */
    void configureNode(Config config);

    /**
     * Passes the configuration of a map to a consumer that changes it.
     *
     * @param config the member's configuration
     * @param mapName the name of the map
     * @param configurer changes the map's configuration
     */
    default void configureMap(Config config, String mapName, Consumer<MapConfig> configurer) {
        configurer.accept(config.getMapConfig(mapName));
    }
}
