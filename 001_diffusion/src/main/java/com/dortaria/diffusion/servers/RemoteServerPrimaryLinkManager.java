package com.dortaria.diffusion.servers;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

/**
 * Manages the primary links of remote servers.
 */
public interface RemoteServerPrimaryLinkManager {

    /**
     * Opens the link of a primary initiator to its secondary acceptor and serves it as a client's connection; the
     * acceptor connects its session to this server over it.
     *
     * @return completes when the link ends; completing it ends the link
     */
    CompletableFuture<Void> connect(RemoteServerDefinition definition) throws IOException;

    /** Sets what takes each link that a primary server opens to a secondary acceptor of this server, by name. */
    void setAcceptor(BiConsumer<String, Socket> acceptor);
}
