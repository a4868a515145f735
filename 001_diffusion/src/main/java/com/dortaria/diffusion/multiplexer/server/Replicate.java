package com.dortaria.diffusion.multiplexer.server;

/**
 * How a topic takes part in replication.
 */
public enum Replicate {
    /** Not replicated. */
    UNREPLICATED,
    /** A replica of another server's topic. */
    REPLICA,
    /** Replicated, while its partition is recovered. */
    RECOVERING,
    /** Replicated from this server. */
    ORIGIN
}
