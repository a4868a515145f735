package com.dortaria.diffusion.comms.connector;

/**
 * The configured replication connector.
 */
public final class ConfiguredReplicationConnector {
}
