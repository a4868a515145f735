package com.dortaria.diffusion.replication.session;

/**
 * The session replication of a server in a cluster. Sharing sessions with peers is not written
 * yet, so, as with a lone member, sessions connect at once and none fails over.
 */
public final class EnabledSessionReplicationStrategy extends DisabledSessionReplicationStrategy {
}
