package com.dortaria.diffusion.command.commands.ping;

import java.io.Serializable;

/** A system ping. */
public final class PingRequest implements Serializable {
    /** The only ping request. */
    public static final PingRequest PING_REQUEST = new PingRequest();

    private PingRequest() {
    }

    private Object readResolve() {
        return PING_REQUEST;
    }
}
