package com.dortaria.diffusion.command.commands.gateway;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * A request for a gateway client: its type and its content.
 */
@Immutable
public final class GatewayRequest implements Serializable {
    private final Type theType;
    private final String theContent;

    /** Constructor. */
    public GatewayRequest(Type type, String content) {
        theType = type;
        theContent = content;
    }

    /** @return the type */
    public Type getType() {
        return theType;
    }

    /** @return the content */
    public String getContent() {
        return theContent;
    }

    /** Request types, and whether each changes the client. */
    public enum Type {
        /** Reads the client's configuration. */
        GET_CONFIGURATION(false),
        /** Reads the client's status. */
        GET_STATUS(false),
        /** Replaces the client's configuration. */
        UPDATE_CONFIGURATION(true);

        private final boolean needsUpdatePermission;

        Type(boolean update) {
            needsUpdatePermission = update;
        }

        /** @return true if the request changes the client, needing CONTROL_SERVER rather than VIEW_SERVER */
        public boolean needsUpdatePermission() {
            return needsUpdatePermission;
        }
    }
}
