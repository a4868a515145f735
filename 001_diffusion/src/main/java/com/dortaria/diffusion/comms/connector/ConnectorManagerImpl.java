/*
 * Accepts TCP sockets, or takes ones a caller passes to serve, and wraps each in a Connection kept
 * in a shared set that the pinger and stop iterate. Each Connection's reader thread reads the
 * first frame and either hands the socket to the reverse acceptor or runs the handshake, which
 * binds the connection to a new, reconnecting or failover session; the session then calls back
 * into channel to wire up a MessageChannelImpl. All writes, including the final socket close, go
 * through the Connection's single writer thread in order. start must run before getPort, and stop
 * closes every registered connection.
 */
package com.dortaria.diffusion.comms.connector;

import com.dortaria.diffusion.ServerMode;
import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.config.ReconnectConfig;
import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.control.clients.ClientControl.CloseReason;
import com.dortaria.diffusion.clients.impl.ClientFactory;
import com.dortaria.diffusion.clients.impl.ClientManagerImpl;
import com.dortaria.diffusion.clients.impl.ClientPackageInterface;
import com.dortaria.diffusion.clients.impl.ConnectorContext;
import com.dortaria.diffusion.clients.impl.PackageServerMultiplexerClient;
import com.dortaria.diffusion.clients.token.impl.SessionTokenGeneratorImpl;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.response.ProtocolNegotiatorImpl;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;
import com.dortaria.diffusion.comms.connection.server.InboundHandshakeImpl;
import com.dortaria.diffusion.comms.tcp.MessageFromClientParser;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.exceptions.DiffusionRuntimeException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.message.ServiceMessage;
import com.dortaria.diffusion.messagechannel.MessageChannelImpl;
import com.dortaria.diffusion.messagechannel.ServerSessionMessageChannelListener;
import com.dortaria.diffusion.messagequeue.OutboundQueueConfiguration;
import com.dortaria.diffusion.session.impl.SessionIdImpl;
import com.dortaria.diffusion.threads.InboundThreadPool;
import com.dortaria.repackaged.picocontainer.Startable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import net.jcip.annotations.ThreadSafe;

/**
 * The connector manager: it listens for clients over TCP on {@value #HOST} (default 127.0.0.1) and {@value #PORT}
 * (default 8080 for a standalone server, 0, a free port, for an embedded one), read from the bootstrap properties.
 * Each connection has a reader thread, which answers the client's first frame by connecting a new session or
 * reconnecting one, then hands the session's messages and the end of the input to the session's inbound thread,
 * and a writer thread; each frame read or written counts in its session's inbound or outbound statistics. Every
 * {@value #PING_PERIOD} milliseconds (default 90000) each connected session is pinged, and one whose previous ping
 * is unanswered is closed or kept for its client to reconnect.
 */
@ThreadSafe
public final class ConnectorManagerImpl implements Startable {
    /** The property that names the address to listen on. */
    public static final String HOST = "diffusion.connector.host";
    /** The property that names the port to listen on; 0 picks a free port. */
    public static final String PORT = "diffusion.connector.port";
    /** The property that sets the period of system pings in milliseconds. */
    public static final String PING_PERIOD = "diffusion.connector.ping.period";

    private static final I18nLogger LOG = I18nLogger.getLogger(ConnectorManagerImpl.class);
    /**
     * One connection type shared by every session this connector creates; it goes into each
     * session's ConnectionInfo.
     */
    private static final InternalConnectionType TCP =
        new InternalConnectionType("TCP client", ClientType.OTHER, "TCP", false, false);

    private final String host;
    private final int port;
    private final ConnectorContext context;
    private final ClientFactory factory;
    private final ClientManagerImpl clients;
    private final ProtocolNegotiatorImpl negotiator;
    private final MessageFromClientParser parser;
    private final SessionTokenGeneratorImpl tokens;
    /**
     * Concurrent set because accept and reader threads add and remove entries while the pinger and
     * stop iterate it.
     */
    private final Set<Connection> connections = ConcurrentHashMap.newKeySet();
    private final ScheduledExecutorService pinger = Executors.newSingleThreadScheduledExecutor(daemon("ping"));
    /**
     * Volatile because start writes it on the caller's thread while the accept thread and getPort
     * read it.
     */
    private volatile ServerSocket serverSocket;
    /**
     * Until setReverseAcceptor is called, a connection whose first frame is REVERSE just has its
     * socket closed.
     */
    private volatile BiConsumer<String, Socket> reverseAcceptor = (name, socket) -> close(socket);

    /** Constructor. */
    public ConnectorManagerImpl(BootstrapConfig bootstrap, ServerMode mode, ServerConfigImpl serverConfig,
        ClientFactory factory, ClientManagerImpl clients, ProtocolNegotiatorImpl negotiator,
        MessageFromClientParser parser, SessionTokenGeneratorImpl tokens) {
        final Properties properties = bootstrap.getProperties();
        host = properties.getProperty(HOST, "127.0.0.1").trim();
        // A non-numeric port throws NumberFormatException from the constructor; trimming lets
        // padded values parse.
        port = Integer.parseInt(properties.getProperty(PORT, mode == ServerMode.STANDALONE ? "8080" : "0").trim());
        // The ping period comes from the bootstrap property and the maximum message size from the
        // server config; read uses that size as the limit for every frame.
        context = new ConnectorContext(
            new ConnectorConfig("tcp", Long.parseLong(properties.getProperty(PING_PERIOD, "90000").trim()),
                serverConfig.getMaximumMessageSize(), new ReconnectConfig(1000, 60000L, 1000)),
            new OutboundQueueConfiguration(1000, 0, 0, false), new InboundThreadPool(2));
        this.factory = factory;
        this.clients = clients;
        this.negotiator = negotiator;
        this.parser = parser;
        this.tokens = tokens;
    }

    @Override
    public void start() {
        try {
            // Binds to the configured host with a backlog of 50; with port 0 the system picks the
            // port, which getPort then reports.
            serverSocket = new ServerSocket(port, 50, InetAddress.getByName(host));
        }
        catch (IOException e) {
            // start cannot throw a checked exception, so the bind failure is wrapped.
            throw new DiffusionRuntimeException("The connector cannot listen on " + host + ":" + port, e);
        }
        // Started only after the bind succeeds, so accept always finds a non-null socket.
        daemon("accept").newThread(this::accept).start();
        final long period = context.getConfiguration().getSystemPingFrequency();
        // The first ping runs one full period after start, then once each period.
        pinger.scheduleAtFixedRate(this::ping, period, period, TimeUnit.MILLISECONDS);
        LOG.info("CONNECTOR_LISTENING", host, getPort());
    }

    @Override
    public void stop() {
        // Shut down first so no further ping starts while connections are being closed.
        pinger.shutdownNow();
        // Closing the listening socket makes the blocked accept throw, and its loop then sees
        // isClosed and ends.
        close(serverSocket);
        connections.forEach(Connection::close);
    }

    /** @return the port the connector listens on */
    public int getPort() {
        // Only valid after start; before it serverSocket is null.
        return serverSocket.getLocalPort();
    }

    /**
     * Sets what takes a connection whose first frame is {@link MessageFromClientParser#REVERSE}: the name of the
     * secondary acceptor it asks for and the connection, over which this server connects as a client.
     */
    public void setReverseAcceptor(BiConsumer<String, Socket> acceptor) {
        // Only connections whose first frame is read after this call see the new acceptor.
        reverseAcceptor = acceptor;
    }

    /**
     * Serves a connection as a client's, as a primary server serves the one it opens to a secondary acceptor.
     *
     * @return completes when the connection ends; completing it closes the connection
     */
    public CompletableFuture<Void> serve(Socket socket) throws IOException {
        final Connection connection = new Connection(socket);
        // Registered before the reader starts: completing ended, by the reader or by the caller,
        // closes the socket, which in turn makes the reader's next read fail.
        connection.ended.thenRun(() -> close(socket));
        connections.add(connection);
        daemon("read").newThread(connection::read).start();
        return connection.ended;
    }

    private void accept() {
        // A local copy so the loop keeps testing the socket it accepts on.
        final ServerSocket listening = serverSocket;
        while (!listening.isClosed()) {
            try {
                serve(listening.accept());
            }
            catch (IOException e) {
                // The socket closed as the connector stopped.
            }
        }
    }

    private void ping() {
        // Connections still in the handshake have no client and are skipped; distinct pings a
        // session once even if more than one connection refers to it.
        connections.stream().map(c -> c.client).filter(Objects::nonNull).distinct().forEach(client -> {
            try {
                client.checkConnection();
            }
            catch (RuntimeException e) {
                // Caught per client so one failure neither stops the others nor, by throwing out
                // of the scheduled task, cancels later pings.
                LOG.warn("CONNECTOR_PING_FAILED", client, e);
            }
        });
    }

    /**
     * Daemon threads, named connector-<name>, so they never keep the JVM alive.
     */
    private static ThreadFactory daemon(String name) {
        return work -> {
            final Thread thread = new Thread(work, "connector-" + name);
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * Swallows any failure, so closing an already closed socket twice is harmless.
     */
    private static void close(AutoCloseable closeable) {
        try {
            closeable.close();
        }
        catch (Exception e) {
            // Already closed.
        }
    }

    /** One client's connection. */
    private final class Connection {
        private final Socket socket;
        private final OutputStream out;
        /**
         * A single thread, so frames go out in the order they were queued and a queued close runs
         * after earlier writes.
         */
        private final ExecutorService writer = Executors.newSingleThreadExecutor(daemon("write"));
        /**
         * Set by the handshake once a session is chosen; volatile because the pinger reads it.
         */
        private volatile ClientPackageInterface client;
        /**
         * Set by channel; until then inbound drops work, since there is no listener to route it
         * by.
         */
        private volatile ServerSessionMessageChannelListener listener;
        private volatile MessageChannelImpl channel;
        private volatile PackageServerMultiplexerClient multiplexer;
        private final CompletableFuture<Void> ended = new CompletableFuture<>();
        /**
         * Written and read only on the reader thread.
         */
        private boolean reversed;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            // Buffered; write flushes after every frame.
            out = new BufferedOutputStream(socket.getOutputStream());
        }

        void read() {
            final int maximumSize = context.getConfiguration().getMaximumMessageSize();
            try {
                final DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                final byte[] first = MessageFromClientParser.readFrame(in, maximumSize);
                // An empty first frame throws ArrayIndexOutOfBoundsException, which the catch
                // treats like a lost connection.
                if (first[0] == MessageFromClientParser.REVERSE) {
                    reversed = true;
                    // The rest of the frame is the acceptor name written with writeUTF; the socket
                    // then belongs to the acceptor.
                    reverseAcceptor.accept(
                        new DataInputStream(new ByteArrayInputStream(first, 1, first.length - 1)).readUTF(), socket);
                    // The finally block below only shuts the writer for a reversed connection: the
                    // socket stays open and ended stays pending.
                    return;
                }
                handshake(first);
                while (!socket.isClosed()) {
                    final byte[] frame = MessageFromClientParser.readFrame(in, maximumSize);
                    final Message message = parser.parse(frame);
                    // Parsed on the reader thread but delivered on the inbound pool under the
                    // listener's affinity key; the extra 4 bytes match the sizing the handshake
                    // uses for the request.
                    inbound(() -> {
                        listener.updateInboundStatistics(1, 1, frame.length + 4);
                        channel.receive(message);
                    });
                }
            }
            catch (IOException | RuntimeException e) {
                // Reports the loss only if a session channel was wired; a failure during the
                // handshake reaches no session.
                inbound(() -> channel.onCloseCompleted(MessageChannelClosedReason.CONNECTION_LOST));
            }
            finally {
                // Removed first so the pinger and stop no longer see a connection that is ending.
                connections.remove(this);
                if (reversed) {
                    writer.shutdown();
                }
                else {
                    // Queues the socket close behind pending writes; completing ended also closes
                    // the socket through the hook set in serve.
                    close();
                    ended.complete(null);
                }
            }
        }

        private void inbound(Runnable work) {
            // Read once so the null check and the affinity key use the same listener.
            final ServerSessionMessageChannelListener l = listener;
            if (l != null) {
                context.getInboundThreadPool().execute(l.inboundThreadAffinityKey(), work);
            }
        }

        private void handshake(byte[] request) {
            // The request size counts the frame's 4 extra bytes. A refusal queues its response
            // frame and then the close on the writer, so the client gets the answer before the
            // socket closes.
            final InboundHandshakeImpl handshake = new InboundHandshakeImpl(request.length + 4, response -> {
                write(MessageFromClientParser.frame(response));
                close();
            });
            final ProtocolNegotiatorImpl.Request parsed;
            try {
                parsed = negotiator.parse(request);
            }
            catch (IOException e) {
                // The client's own version could not be read, so the error is answered in the
                // newest listed version.
                handshake.respond(ConnectionResponse.createResponse(ProtocolVersion.PROTOCOL_25_VERSION,
                    ResponseCode.CONNECTION_PROTOCOL_ERROR));
                return;
            }
            final String address = socket.getInetAddress().getHostAddress();
            if (parsed instanceof ProtocolNegotiatorImpl.Connect) {
                final ProtocolNegotiatorImpl.Connect connect = (ProtocolNegotiatorImpl.Connect) parsed;
                // A fresh session starts with empty principal and roles and the client's IP
                // address; reauthenticate then supplies the credentials.
                final ClientPackageInterface session = factory.createClient(context,
                    new ConnectionInfo(connect.protocol(), TCP, connect.reconnectPeriod()),
                    Map.of("$Principal", "", "$Roles", "", "$ClientIP", address));
                // join blocks the reader thread until authentication finishes; a refusal answers
                // AUTHENTICATION_FAILED and aborts the new session.
                if (!session.reauthenticate(connect.principal(), connect::password, connect.properties()).join()) {
                    handshake.respond(ConnectionResponse.createResponse(connect.protocol(),
                        ResponseCode.AUTHENTICATION_FAILED));
                    session.close(CloseReason.ABORTED, null);
                    return;
                }
                session.replaceSessionToken(tokens.generate());
                // Set before completeConnection, so the pinger can reach the session once it is
                // connected; this::channel is how the session obtains its message channel.
                client = session;
                session.completeConnection(connect.protocol(), handshake, this::channel);
            }
            else {
                final ProtocolNegotiatorImpl.Reconnect reconnect = (ProtocolNegotiatorImpl.Reconnect) parsed;
                final ClientPackageInterface session = find(reconnect.sessionId());
                // Only a session unknown here is tried as a failover; a null result falls through
                // to the UNKNOWN_SESSION check below.
                final ClientPackageInterface failover = session != null ? null : factory.createClientForFailover(
                    context, new ConnectionInfo(reconnect.protocol(), TCP, 0), reconnect.sessionId(), reconnect.token());
                if (failover != null) {
                    client = failover;
                    failover.completeReconnection(address, reconnect.request(), handshake, this::channel,
                        failover.toClientInfo());
                    return;
                }
                // A token that does not match is answered exactly like a missing session;
                // otherwise startReconnection decides, and only OK goes on.
                final ResponseCode code = session == null || !reconnect.token().equals(session.getSessionToken())
                    ? ResponseCode.UNKNOWN_SESSION : session.startReconnection();
                if (code != ResponseCode.OK) {
                    handshake.respond(ConnectionResponse.createResponse(reconnect.protocol(), code));
                    return;
                }
                client = session;
                session.completeReconnection(address, reconnect.request(), handshake, this::channel,
                    session.toClientInfo());
            }
        }

        private ClientPackageInterface find(String sessionId) {
            try {
                // A malformed id makes parseString throw IllegalArgumentException, which is
                // treated as an unknown session.
                return clients.getClient(SessionIdImpl.parseString(sessionId));
            }
            catch (IllegalArgumentException e) {
                return null;
            }
        }

        private MessageChannel channel(ConnectionInfo info, PackageServerMultiplexerClient multiplexerClient,
            ServerSessionMessageChannelListener session, int maximumMessageSize) {
            // Setting the listener is what lets inbound start dispatching messages and loss
            // reports.
            listener = session;
            multiplexer = multiplexerClient;
            // Raw bytes from the channel are framed and queued on the writer, message sends go
            // through send, and a close goes through close.
            channel = new MessageChannelImpl(session, bytes -> write(MessageFromClientParser.frame(bytes)),
                this::send, this::close);
            return channel;
        }

        private void send(Message message) {
            try {
                final byte[] frame = parser.format(message);
                write(frame);
                // Reported once the frame is queued, not once it reaches the socket, since write
                // only submits it to the writer.
                multiplexer.messageSendComplete(MessageChannelListener.SendResult.COMPLETE, 1, 1, frame.length);
            }
            catch (IOException e) {
                LOG.warn("CONNECTOR_MESSAGE_NOT_WRITTEN", message, client, e);
                if (message instanceof ServiceMessage) {
                    final ServiceMessage service = (ServiceMessage) message;
                    // A service message that cannot be formatted is answered with a
                    // communication-failure error under the same service and conversation ids.
                    send(new ServiceMessage(service.getServiceId(), service.getConversationId(),
                        new ErrorReasonException(ErrorReason.COMMUNICATION_FAILURE, e.toString())));
                }
            }
        }

        private void write(byte[] frame) {
            execute(() -> {
                try {
                    out.write(frame);
                    out.flush();
                }
                catch (IOException e) {
                    // A write failure closes the socket, which makes the reader's next read fail
                    // and ends the connection.
                    ConnectorManagerImpl.close(socket);
                }
            });
        }

        /** Closes the socket once what is already written has gone. */
        void close() {
            // The close runs after the writes queued before it. After shutdown, later writes are
            // rejected, and execute then closes the socket directly.
            execute(() -> ConnectorManagerImpl.close(socket));
            writer.shutdown();
        }

        private void execute(Runnable work) {
            try {
                writer.execute(work);
            }
            catch (RejectedExecutionException e) {
                // Reached once the writer has shut down; the socket is closed directly instead.
                ConnectorManagerImpl.close(socket);
            }
        }
    }
}
