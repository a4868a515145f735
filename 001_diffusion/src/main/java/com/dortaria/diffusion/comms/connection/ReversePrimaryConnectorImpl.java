package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.comms.connector.ConnectorManagerImpl;
import com.dortaria.diffusion.comms.tcp.MessageFromClientParser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import net.jcip.annotations.Immutable;

/**
 * The reverse primary connector: a primary server connects to a secondary acceptor's connector, names the acceptor
 * in a {@link MessageFromClientParser#REVERSE} frame and serves the connection as a client's; the secondary then
 * connects its session to the primary over it, as a client would.
 */
@Immutable
public final class ReversePrimaryConnectorImpl {
    private final ConnectorManagerImpl connector;

    /** Constructor. */
    public ReversePrimaryConnectorImpl(ConnectorManagerImpl connector) {
        this.connector = connector;
    }

    /**
     * Connects to the secondary's URL, names its acceptor and serves the connection.
     *
     * @return completes when the connection ends; completing it ends the connection
     */
    public CompletableFuture<Void> connect(String url, String acceptorName) throws IOException {
        final URI uri = URI.create(url);
        final Socket socket = new Socket(uri.getHost(), uri.getPort());
        final ByteArrayOutputStream payload = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(payload);
        out.writeByte(MessageFromClientParser.REVERSE);
        out.writeUTF(acceptorName);
        socket.getOutputStream().write(MessageFromClientParser.frame(ByteBuffer.wrap(payload.toByteArray())));
        return connector.serve(socket);
    }

    /** Sets what takes the connections that primary servers open to this server, by the acceptor they name. */
    public void setAcceptor(BiConsumer<String, Socket> acceptor) {
        connector.setReverseAcceptor(acceptor);
    }
}
