package com.dortaria.diffusion.command.commands.gateway;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * A gateway client's response to a request.
 */
@Immutable
public final class GatewayResponse implements Serializable {
    private final String theContent;

    /** Constructor. */
    public GatewayResponse(String content) {
        theContent = content;
    }

    /** @return the content */
    public String getContent() {
        return theContent;
    }
}
