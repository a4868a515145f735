package com.dortaria.diffusion.command.commands.ping;

import java.io.Serializable;

/** The answer to a system ping. */
public final class PingResponse implements Serializable {
    /** The only ping response. */
    public static final PingResponse PING_RESPONSE = new PingResponse();

    private PingResponse() {
    }

    private Object readResolve() {
        return PING_RESPONSE;
    }
}
