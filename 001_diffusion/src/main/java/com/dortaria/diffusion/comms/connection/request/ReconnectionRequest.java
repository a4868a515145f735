package com.dortaria.diffusion.comms.connection.request;

import com.dortaria.diffusion.comms.connection.ProtocolVersion;

import net.jcip.annotations.Immutable;

/** A client's request to reconnect to its session. */
@Immutable
public final class ReconnectionRequest {
    private final ProtocolVersion protocolVersion;
    private final int lastServerSequence;
    private final int availableClientSequence;

    /** Constructor. */
    public ReconnectionRequest(ProtocolVersion protocolVersion, int lastServerSequence, int availableClientSequence) {
        this.protocolVersion = protocolVersion;
        this.lastServerSequence = lastServerSequence;
        this.availableClientSequence = availableClientSequence;
    }

    /** @return the protocol version */
    public ProtocolVersion getProtocolVersion() {
        return protocolVersion;
    }

    /** @return the sequence of the last message the client received */
    public int lastServerSequence() {
        return lastServerSequence;
    }

    /** @return the sequence of the oldest message the client can still resend */
    public int availableClientSequence() {
        return availableClientSequence;
    }
}
