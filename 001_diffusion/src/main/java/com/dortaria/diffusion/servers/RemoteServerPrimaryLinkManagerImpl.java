/*
 * Hands primary links straight to the reverse primary connector. connect opens the link of a
 * primary initiator by the definition's URL and name. setAcceptor gives the connector the callback
 * that takes links a primary opens to this server.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.comms.connection.ReversePrimaryConnectorImpl;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import net.jcip.annotations.Immutable;

/**
 * The remote server primary link manager: it opens and takes primary links through the reverse primary connector.
 */
@Immutable
public class RemoteServerPrimaryLinkManagerImpl implements RemoteServerPrimaryLinkManager {
    private final ReversePrimaryConnectorImpl connector;

    /** Constructor. */
    public RemoteServerPrimaryLinkManagerImpl(ReversePrimaryConnectorImpl connector) {
        this.connector = connector;
    }

    @Override
    public CompletableFuture<Void> connect(RemoteServerDefinition definition) throws IOException {
        // Only the URL and name reach the connector; the definition's principal, password and
        // retry delay are not used here.
        return connector.connect(definition.getUrl(), definition.getName());
    }

    @Override
    public void setAcceptor(BiConsumer<String, Socket> acceptor) {
        connector.setAcceptor(acceptor);
    }
}
