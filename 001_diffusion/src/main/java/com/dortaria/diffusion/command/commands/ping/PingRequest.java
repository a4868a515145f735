package com.dortaria.diffusion.command.commands.ping;

/** A system ping. */
public final class PingRequest {
    /** The only ping request. */
    public static final PingRequest PING_REQUEST = new PingRequest();

    private PingRequest() {
    }
}
