package com.dortaria.diffusion.replication.session;

/**
 * The session replication of a server in a cluster. It shares no sessions with
 * peers, so, as with a lone member, sessions connect at once and none fails over.
 */
public final class EnabledSessionReplicationStrategy extends DisabledSessionReplicationStrategy {
}
