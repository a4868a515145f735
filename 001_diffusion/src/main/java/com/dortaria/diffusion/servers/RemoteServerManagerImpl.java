package com.dortaria.diffusion.servers;

import static com.dortaria.diffusion.command.services.definition.CommonServices.FETCH_TOPICS;
import static com.dortaria.diffusion.command.services.definition.CommonServices.SUBSCRIPTION_CONTROL;

import com.dortaria.diffusion.client.features.control.RemoteServers.RemoteServer.ConnectionState;
import com.dortaria.diffusion.client.features.control.RemoteServers.RemoteServer.Type;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionRequest;
import com.dortaria.diffusion.command.commands.topics.FetchedTopic;
import com.dortaria.diffusion.comms.tcp.ClientConnection;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.TopicMessage;
import com.dortaria.diffusion.servers.RemoteServerTopicManagerFactoryImpl.RemoteServerTopicManager;
import com.dortaria.diffusion.session.impl.SessionIdImpl;
import com.dortaria.repackaged.picocontainer.Startable;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * The remote server manager: it keeps a link for each remote server. A secondary initiator connects a session to its
 * server's URL with the definition's principal and password; a primary initiator opens a connection to its
 * secondary acceptor through the primary link manager and serves it as a client's; a secondary acceptor connects
 * its session over the connection its primary opens. The session of a link is subscribed to the selectors of the
 * topic views that name the server, and the topics it receives are their sources. A link that fails or is lost
 * removes its topics, and an initiator connects again after its definition's retry delay.
 */
@ThreadSafe
public final class RemoteServerManagerImpl implements Startable {
    private static final I18nLogger LOG = I18nLogger.getLogger(RemoteServerManagerImpl.class);

    private final RemoteServerTopicManagerFactoryImpl factory;
    private final Map<String, Link> links = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> selectors = new ConcurrentHashMap<>();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(work -> {
        final Thread thread = new Thread(work, "remote-servers");
        thread.setDaemon(true);
        return thread;
    });
    private volatile RemoteServerPrimaryLinkManager primaryLinks;

    /** Constructor. */
    public RemoteServerManagerImpl(RemoteServerTopicManagerFactoryImpl factory) {
        this.factory = factory;
    }

    /** @param manager the primary link manager, which opens the links of primary initiators and takes those of
     *        secondary acceptors */
    public void setPrimaryLinkManager(RemoteServerPrimaryLinkManager manager) {
        primaryLinks = manager;
        manager.setAcceptor(this::accept);
    }

    @Override
    public void start() {
        // Links connect as their servers are added.
    }

    @Override
    public void stop() {
        executor.shutdownNow();
        links.values().forEach(Link::close);
    }

    /** Keeps a link to the remote server, connecting it unless it is an acceptor. */
    public void add(RemoteServerDefinition definition) {
        final Link link = new Link(definition);
        links.put(definition.getName(), link);
        if (definition.getType() != Type.SECONDARY_ACCEPTOR) {
            link.state = ConnectionState.CONNECTING;
            link.connectLater(0);
        }
    }

    /** Closes the link to the named remote server, removing the topics it received. */
    public void remove(String name) {
        final Link link = links.remove(name);
        if (link != null) {
            link.close();
        }
    }

    /** @return whether the named remote server is known */
    public boolean has(String name) {
        return links.containsKey(name);
    }

    /** @return the state of the named server's link */
    public ConnectionState getState(String name) {
        final Link link = links.get(name);
        return link == null ? ConnectionState.INACTIVE : link.state;
    }

    /** @return the manager of the topics of the named server's link, or null */
    RemoteServerTopicManager getTopicManager(String name) {
        final Link link = links.get(name);
        return link == null ? null : link.topics;
    }

    /** Subscribes the link of the named server to the selector, now and whenever it connects. */
    void subscribe(String name, String selector) {
        selectors.computeIfAbsent(name, k -> ConcurrentHashMap.newKeySet()).add(selector);
        final Link link = links.get(name);
        if (link != null) {
            link.subscribe(selector);
        }
    }

    /** Takes the connection that the primary of the named secondary acceptor opened to this server. */
    private void accept(String name, Socket socket) {
        final Link link = links.get(name);
        if (link == null || link.definition.getType() != Type.SECONDARY_ACCEPTOR) {
            LOG.warn("REMOTE_SERVER_UNKNOWN_ACCEPTOR", name, socket.getInetAddress());
            close(socket);
            return;
        }
        link.connect(() -> ClientConnection.connect(socket, link.definition.getPrincipal(),
            link.definition.getPassword(), Map.of(), 0L, link::receive));
    }

    private static void close(AutoCloseable closeable) {
        try {
            closeable.close();
        }
        catch (Exception e) {
            // Already closed.
        }
    }

    /** Opens a connection: a client connection, or the end of a primary link. */
    @FunctionalInterface
    private interface Opener {
        Object open() throws IOException;
    }

    /** The link to one remote server. */
    private final class Link {
        private final RemoteServerDefinition definition;
        private final RemoteServerTopicManager topics;
        private volatile ConnectionState state = ConnectionState.INACTIVE;
        @GuardedBy("this")
        private AutoCloseable connection;
        @GuardedBy("this")
        private boolean closed;

        Link(RemoteServerDefinition definition) {
            this.definition = definition;
            topics = factory.create(definition.getName());
        }

        void connectLater(long delay) {
            try {
                executor.schedule(() -> connect(this::open), delay, TimeUnit.MILLISECONDS);
            }
            catch (RejectedExecutionException e) {
                // The server is stopping.
            }
        }

        private Object open() throws IOException {
            final URI uri = URI.create(definition.getUrl());
            if (definition.getType() == Type.PRIMARY_INITIATOR) {
                return primaryLinks.connect(definition);
            }
            return ClientConnection.connect(uri.getHost(), uri.getPort(), definition.getPrincipal(),
                definition.getPassword(), Map.of(), 0L, this::receive);
        }

        @SuppressWarnings("unchecked")
        void connect(Opener opener) {
            final AutoCloseable opened;
            final CompletionStage<Void> end;
            try {
                final Object open = opener.open();
                if (open instanceof ClientConnection) {
                    opened = (ClientConnection) open;
                    end = ((ClientConnection) open).ended();
                }
                else {
                    end = (CompletableFuture<Void>) open;
                    opened = () -> ((CompletableFuture<Void>) open).complete(null);
                }
            }
            catch (IOException | IllegalArgumentException e) {
                if (state != ConnectionState.RETRYING) {
                    LOG.warn("REMOTE_SERVER_CONNECTION_FAILED", definition.getName(), definition.getUrl(),
                        e.toString());
                }
                retry();
                return;
            }
            final AutoCloseable replaced;
            synchronized (this) {
                if (closed) {
                    RemoteServerManagerImpl.close(opened);
                    return;
                }
                replaced = connection;
                connection = opened;
                state = ConnectionState.CONNECTED;
            }
            if (replaced != null) {
                RemoteServerManagerImpl.close(replaced);
            }
            selectors.getOrDefault(definition.getName(), Set.of()).forEach(this::subscribe);
            end.whenComplete((r, e) -> lost(opened));
        }

        private synchronized void retry() {
            if (closed) {
                return;
            }
            if (definition.getType() != Type.SECONDARY_ACCEPTOR) {
                state = ConnectionState.RETRYING;
                connectLater(definition.getRetryDelay());
            }
            else {
                state = ConnectionState.INACTIVE;
            }
        }

        private void lost(AutoCloseable lost) {
            synchronized (this) {
                if (connection != lost) {
                    return;
                }
                connection = null;
                retry();
            }
            topics.removeAll();
        }

        synchronized void subscribe(String selector) {
            if (connection instanceof ClientConnection) {
                final ClientConnection client = (ClientConnection) connection;
                client.request(SUBSCRIPTION_CONTROL.getId(),
                    new SubscriptionRequest(SessionIdImpl.parseString(client.getSessionId()), selector, ""));
            }
        }

        synchronized CompletionStage<List<FetchedTopic>> fetch(String selector) {
            return connection instanceof ClientConnection ?
                ((ClientConnection) connection).request(FETCH_TOPICS.getId(), selector) :
                CompletableFuture.completedFuture(List.of());
        }

        void receive(Message message) {
            if (message instanceof TopicMessage) {
                topics.accept((TopicMessage) message, this::fetch);
            }
        }

        void close() {
            final AutoCloseable open;
            synchronized (this) {
                closed = true;
                state = ConnectionState.INACTIVE;
                open = connection;
            }
            if (open != null) {
                RemoteServerManagerImpl.close(open);
            }
            topics.removeAll();
        }
    }
}
