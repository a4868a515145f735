package com.dortaria.diffusion.comms.tcp;

import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.ping.PingResponse;
import com.dortaria.diffusion.command.serialisers.AllSerialisers;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.request.ReconnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ProtocolNegotiatorImpl;
import com.dortaria.diffusion.comms.connection.response.ProtocolNegotiatorImpl.Response;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.message.AbortNotificationMessage;
import com.dortaria.diffusion.message.CloseRequestMessage;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.ServiceMessage;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * A session of a server, seen from its client over TCP: the client side of the protocol that the server's
 * connector speaks. It connects with a principal and password, sends requests to the server's command services,
 * answers the server's system pings and hands every other message (topic messages, the server's other requests and
 * the abort notification that ends the session) to a listener on its reader thread. A dropped connection can
 * reconnect to the session, on this server or another that knows it, with the session's token; the server then
 * resends what the client missed. Its own conversations are numbered from -1 down, apart from the server's.
 */
@ThreadSafe
public final class ClientConnection implements AutoCloseable {
    private static final int MAXIMUM_FRAME = 1 << 26;
    private static final ProtocolNegotiatorImpl NEGOTIATOR = new ProtocolNegotiatorImpl();
    private final MessageFromClientParser parser = new MessageFromClientParser(new AllSerialisers());
    private final Map<ConversationId, CompletableFuture<Object>> pending = new ConcurrentHashMap<>();
    private final AtomicLong conversations = new AtomicLong();
    private final Consumer<Message> listener;
    private final String sessionId;
    private final SessionToken token;
    @GuardedBy("this")
    private Socket socket;
    @GuardedBy("this")
    private OutputStream out;
    @GuardedBy("this")
    private int received;
    @GuardedBy("this")
    private int sent;
    @GuardedBy("this")
    private CompletableFuture<Void> ended;

    private ClientConnection(Socket socket, Response response, Consumer<Message> listener) throws IOException {
        this.listener = listener;
        sessionId = response.sessionId();
        token = response.token();
        attach(socket);
    }

    /**
     * Connects a new session.
     *
     * @param principal the principal, empty for an anonymous session
     * @param properties the session properties the client proposes
     * @param reconnectPeriod how long, in milliseconds, the server should keep the session when disconnected
     * @param listener takes the messages that are not responses to this client's requests nor system pings
     * @return the connection
     * @throws IOException if the connection fails or the server refuses it; the message names the response code
     */
    public static ClientConnection connect(String host, int port, String principal, String password,
        Map<String, String> properties, long reconnectPeriod, Consumer<Message> listener) throws IOException {
        return connect(new Socket(host, port), principal, password, properties, reconnectPeriod, listener);
    }

    /**
     * Connects a new session over an open connection, as a secondary acceptor does over the one its primary opens.
     *
     * @see #connect(String, int, String, String, Map, long, Consumer)
     */
    public static ClientConnection connect(Socket socket, String principal, String password,
        Map<String, String> properties, long reconnectPeriod, Consumer<Message> listener) throws IOException {
        final ProtocolNegotiatorImpl.Connect request = new ProtocolNegotiatorImpl.Connect(
            ProtocolVersion.PROTOCOL_25_VERSION, reconnectPeriod, principal, password, properties);
        return new ClientConnection(socket, handshake(socket, request, ResponseCode.OK), listener);
    }

    private static Response handshake(Socket socket, ProtocolNegotiatorImpl.Request request,
        ResponseCode... accepted) throws IOException {
        try {
            socket.getOutputStream().write(NEGOTIATOR.format(request));
            final Response response = NEGOTIATOR.parseResponse(
                MessageFromClientParser.readFrame(new DataInputStream(socket.getInputStream()), MAXIMUM_FRAME));
            if (!List.of(accepted).contains(response.code())) {
                throw new IOException("The server answered " + response.code());
            }
            return response;
        }
        catch (IOException e) {
            socket.close();
            throw e;
        }
    }

    private synchronized void attach(Socket newSocket) throws IOException {
        socket = newSocket;
        out = newSocket.getOutputStream();
        final CompletableFuture<Void> end = new CompletableFuture<>();
        ended = end;
        final DataInputStream in = new DataInputStream(new BufferedInputStream(newSocket.getInputStream()));
        final Thread reader = new Thread(() -> read(newSocket, in, end), "client-" + sessionId);
        reader.setDaemon(true);
        reader.start();
    }

    /** @return completes when the connection ends: dropped, closed or its session closed */
    public synchronized CompletableFuture<Void> ended() {
        return ended;
    }

    /** @return the session id */
    public String getSessionId() {
        return sessionId;
    }

    /** @return the token that reconnects to the session */
    public SessionToken getSessionToken() {
        return token;
    }

    /**
     * Sends a request to a command service of the server.
     *
     * @return the response; an {@link ErrorReasonException} if the service failed or denied the request
     */
    @SuppressWarnings("unchecked")
    public <R> CompletableFuture<R> request(int serviceId, Object body) {
        final ConversationId cid = new ConversationId(-conversations.incrementAndGet());
        final CompletableFuture<Object> response = new CompletableFuture<>();
        pending.put(cid, response);
        try {
            send(new ServiceMessage(serviceId, cid, body));
        }
        catch (IOException e) {
            pending.remove(cid);
            response.completeExceptionally(e);
        }
        return (CompletableFuture<R>) response;
    }

    /** Answers a request of the server, such as an authenticator's, in its conversation. */
    public void respond(ServiceMessage request, Object response) throws IOException {
        send(new ServiceMessage(request.getServiceId(), request.getConversationId(), response));
    }

    private synchronized void send(Message message) throws IOException {
        out.write(parser.format(message));
        out.flush();
        sent++;
    }

    private void read(Socket from, DataInputStream in, CompletableFuture<Void> end) {
        try (from) {
            while (true) {
                final Message message = parser.parse(MessageFromClientParser.readFrame(in, MAXIMUM_FRAME));
                if (!receive(from, message)) {
                    break;
                }
            }
        }
        catch (IOException e) {
            // The connection closed or was dropped.
        }
        finally {
            end.complete(null);
        }
    }

    /** @return whether the connection goes on */
    private boolean receive(Socket from, Message message) throws IOException {
        synchronized (this) {
            if (from != socket) {
                return false;
            }
            if (message != AbortNotificationMessage.INSTANCE) {
                received++;
            }
        }
        if (message instanceof ServiceMessage) {
            final ServiceMessage service = (ServiceMessage) message;
            final CompletableFuture<Object> response =
                service.getConversationId() == null ? null : pending.remove(service.getConversationId());
            if (response != null && service.getBody() instanceof ErrorReasonException) {
                response.completeExceptionally((ErrorReasonException) service.getBody());
            }
            else if (response != null) {
                response.complete(service.getBody());
            }
            else if (service.getServiceId() == CommonServices.SYSTEM_PING.getId()) {
                respond(service, PingResponse.PING_RESPONSE);
            }
            else {
                listener.accept(message);
            }
            return true;
        }
        listener.accept(message);
        if (message == AbortNotificationMessage.INSTANCE) {
            pending.values().forEach(f -> f.completeExceptionally(new IOException("The session closed")));
            return false;
        }
        return true;
    }

    /** Drops the connection, as a network failure would, leaving the session to reconnect. */
    public synchronized void drop() throws IOException {
        socket.close();
    }

    /**
     * Drops the connection, if it has not dropped, and reconnects to the session, at the same server or another.
     * Requests awaiting their responses are answered after a reconnection without message loss; after one with
     * loss (a session that failed over to another server) the server's messages are numbered afresh.
     *
     * @return RECONNECTED, or RECONNECTED_WITH_MESSAGE_LOSS where another server took the session over
     * @throws IOException if the connection fails or the server refuses it; the message names the response code
     */
    public synchronized ResponseCode reconnect(String host, int port) throws IOException {
        socket.close();
        final Socket newSocket = new Socket(host, port);
        final Response response = handshake(newSocket, new ProtocolNegotiatorImpl.Reconnect(sessionId, token,
            new ReconnectionRequest(ProtocolVersion.PROTOCOL_25_VERSION, received, sent + 1)),
            ResponseCode.RECONNECTED, ResponseCode.RECONNECTED_WITH_MESSAGE_LOSS);
        if (response.code() == ResponseCode.RECONNECTED_WITH_MESSAGE_LOSS) {
            received = 0;
        }
        sent = response.value() - 1;
        attach(newSocket);
        return response.code();
    }

    /**
     * Asks the server to close the session and waits, for five seconds at most, until it has.
     *
     * @throws IOException if the request could not be sent, the connection having dropped
     */
    @Override
    public void close() throws IOException {
        final CompletableFuture<Void> end;
        synchronized (this) {
            end = ended;
            try {
                send(CloseRequestMessage.INSTANCE);
            }
            catch (IOException e) {
                socket.close();
                throw e;
            }
        }
        try {
            end.get(5, TimeUnit.SECONDS);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        catch (ExecutionException | TimeoutException e) {
            // Closed below.
        }
        finally {
            synchronized (this) {
                socket.close();
            }
        }
    }
}
