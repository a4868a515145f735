package com.dortaria.diffusion.replication.hazelcast;

import com.hazelcast.config.Config;

/**
 * Configures the cluster map of replicated sessions: one synchronous backup, so that the sessions
 * of a member outlive it.
 */
public final class SessionsMapConfigurator implements HazelcastConfigurator {
    /** The map of replicated sessions, by session id. */
    public static final String SESSIONS_MAP = "df.hz.sessions";

    @Override
    public void configureNode(Config config) {
        configureMap(config, SESSIONS_MAP, map -> map.setBackupCount(1));
    }
}
