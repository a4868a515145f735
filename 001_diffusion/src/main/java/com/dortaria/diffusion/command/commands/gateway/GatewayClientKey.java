package com.dortaria.diffusion.command.commands.gateway;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Identifies a gateway client: its type and its id within the type.
 */
@Immutable
public final class GatewayClientKey implements Serializable {
    private final String theType;
    private final String theId;

    /** Constructor. */
    public GatewayClientKey(String type, String id) {
        theType = type;
        theId = id;
    }

    /** @return the client type */
    public String getType() {
        return theType;
    }

    /** @return the client id */
    public String getId() {
        return theId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GatewayClientKey && theType.equals(((GatewayClientKey) o).theType) &&
            theId.equals(((GatewayClientKey) o).theId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(theType, theId);
    }

    /** @return type and id, separated by ':' */
    @Override
    public String toString() {
        return theType + ":" + theId;
    }
}
