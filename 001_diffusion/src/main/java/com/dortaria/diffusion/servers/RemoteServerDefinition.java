package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * A remote server as requested and as stored.
 */
@Immutable
public final class RemoteServerDefinition implements RemoteServers.RemoteServer, Serializable {
    private final String theName;
    private final Type theType;
    private final String theUrl;

    /** Constructor. */
    public RemoteServerDefinition(String name, Type type, String url) {
        theName = name;
        theType = type;
        theUrl = url;
    }

    @Override
    public String getName() {
        return theName;
    }

    @Override
    public Type getType() {
        return theType;
    }

    @Override
    public String getUrl() {
        return theUrl;
    }

    @Override
    public String toString() {
        return theName + " " + theType + " " + theUrl;
    }
}
