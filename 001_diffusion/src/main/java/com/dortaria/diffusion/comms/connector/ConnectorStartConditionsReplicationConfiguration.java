package com.dortaria.diffusion.comms.connector;

/**
 * The replication that connectors wait for before they accept connections.
 */
public enum ConnectorStartConditionsReplicationConfiguration {
    /** Nothing is replicated. */
    NO_REPLICATION,
    /** Only the configuration is replicated. */
    CONFIGURATION_REPLICATION,
    /** Topics are replicated. */
    TOPIC_REPLICATTION
}
