// Stand-in: the client library can't be had; this thin client over the server's ClientConnection stands in for it.
package com.dortaria.stubs.client;

import com.dortaria.diffusion.comms.tcp.ClientConnection;
import com.dortaria.diffusion.message.Message;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A client session of a server, over TCP: requests to the server's command services, a queue of the messages the
 * server sends unasked (topic messages, and the abort notification when the server closes the session), drop,
 * reconnect and close. It answers the server's system pings by itself.
 */
public final class StandInClient implements AutoCloseable {
    private final BlockingQueue<Message> messages = new LinkedBlockingQueue<>();
    private final String host;
    private final int port;
    private final ClientConnection connection;

    private StandInClient(String host, int port, String principal, String password, Map<String, String> properties,
        long reconnectPeriod) throws IOException {
        this.host = host;
        this.port = port;
        connection = ClientConnection.connect(host, port, principal, password, properties, reconnectPeriod,
            messages::add);
    }

    /**
     * Connects a session; an empty principal asks for an anonymous one.
     *
     * @param reconnectPeriod how long, in milliseconds, the server should keep the session when disconnected
     * @throws IOException if the connection fails or the server refuses it
     */
    public static StandInClient connect(String host, int port, String principal, String password,
        Map<String, String> properties, long reconnectPeriod) throws IOException {
        return new StandInClient(host, port, principal, password, properties, reconnectPeriod);
    }

    /** @return the session id */
    public String sessionId() {
        return connection.getSessionId();
    }

    /** @return the response of the command service; an ErrorReasonException if it failed or refused */
    public <R> CompletableFuture<R> request(int serviceId, Object body) {
        return connection.request(serviceId, body);
    }

    /** @return the messages the server sent unasked, oldest first */
    public BlockingQueue<Message> messages() {
        return messages;
    }

    /** Drops the connection as a network failure would. */
    public void drop() throws IOException {
        connection.drop();
    }

    /** Reconnects to the session with its token; the server resends what was missed. */
    public void reconnect() throws IOException {
        connection.reconnect(host, port);
    }

    /** Closes the session. */
    @Override
    public void close() throws IOException {
        connection.close();
    }
}
