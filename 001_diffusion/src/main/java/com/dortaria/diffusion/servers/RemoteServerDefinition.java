package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * A remote server as requested and as stored: where its link connects, the principal and password the link's
 * session authenticates with, and the delay before it connects again; as listed, with its link's state and no
 * password.
 */
@Immutable
public final class RemoteServerDefinition implements RemoteServers.RemoteServer, Serializable {
    private final String theName;
    private final Type theType;
    private final String theUrl;
    private final String thePrincipal;
    private final String thePassword;
    private final long theRetryDelay;
    private final ConnectionState theState;

    /** Constructor of an anonymous link that retries after a second. */
    public RemoteServerDefinition(String name, Type type, String url) {
        this(name, type, url, "", "", 1000L);
    }

    /** Constructor. */
    public RemoteServerDefinition(String name, Type type, String url, String principal, String password,
        long retryDelay) {
        this(name, type, url, principal, password, retryDelay, ConnectionState.INACTIVE);
    }

    private RemoteServerDefinition(String name, Type type, String url, String principal, String password,
        long retryDelay, ConnectionState state) {
        theName = name;
        theType = type;
        theUrl = url;
        thePrincipal = principal;
        thePassword = password;
        theRetryDelay = retryDelay;
        theState = state;
    }

    /** @return the definition as listed: with the link's state, without the password */
    public RemoteServerDefinition listed(ConnectionState state) {
        return new RemoteServerDefinition(theName, theType, theUrl, thePrincipal, "", theRetryDelay, state);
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
    public String getPrincipal() {
        return thePrincipal;
    }

    /** @return the password the link's session authenticates with */
    public String getPassword() {
        return thePassword;
    }

    @Override
    public long getRetryDelay() {
        return theRetryDelay;
    }

    @Override
    public ConnectionState getConnectionState() {
        return theState;
    }

    @Override
    public String toString() {
        return theName + " " + theType + " " + theUrl;
    }
}
