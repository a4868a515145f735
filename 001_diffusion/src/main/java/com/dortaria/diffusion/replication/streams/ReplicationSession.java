package com.dortaria.diffusion.replication.streams;

/**
 * A replication stream from a peer server.
 */
public interface ReplicationSession {

    /** @return the peer's "diffusion.id" member attribute */
    String getPeerId();
}
