package com.dortaria.diffusion.clustering.clients;

/**
 * Registered by the server when replication is on; no code calls it, so it has no members.
 */
public final class TopicReplicationClusterPeerConnectionCommandServices {
}
