package com.dortaria.diffusion.command.commands.ping;

/** The answer to a system ping. */
public final class PingResponse {
    /** The only ping response. */
    public static final PingResponse PING_RESPONSE = new PingResponse();

    private PingResponse() {
    }
}
