/*
 * Adds the shared DelegatingMigrationListener to the member's configuration, so migration events
 * reach it from the start.
 */
package com.dortaria.diffusion.replication.partitions;

import com.dortaria.diffusion.replication.hazelcast.HazelcastConfigurator;
import com.hazelcast.config.Config;
import com.hazelcast.config.ListenerConfig;

/**
 * Gives the member the {@link DelegatingMigrationListener}.
 */
public final class MigrationListenerConfigurator implements HazelcastConfigurator {

    private final DelegatingMigrationListener theListener;

    /**
     * @param listener the listener
     */
    public MigrationListenerConfigurator(DelegatingMigrationListener listener) {
        theListener = listener;
    }

    @Override
    public void configureNode(Config config) {
        // The ListenerConfig holds this exact instance rather than a class to create.
        config.addListenerConfig(new ListenerConfig(theListener));
    }
}
