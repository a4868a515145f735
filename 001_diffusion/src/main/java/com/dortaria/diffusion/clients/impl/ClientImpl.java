/*
 * Tracks one client session on the server through a state machine (CONNECTING, CONNECTED,
 * AWAITING_RECONNECTION, RECONNECTING, FAILING_OVER, CLOSING, CLOSED). It ties that state to a
 * multiplexer client that queues outbound messages, a message channel that carries them, the
 * session index, the replication strategy and the event notifiers. Every state change goes through
 * casState, which swaps the state and runs a callback under this object's monitor, then logs and
 * sends lifecycle notifications after releasing it. The connection and reconnection handshakes
 * move the state to CONNECTED and install a new channel; a lost channel leads to
 * awaitReconnectionOrClose, which either pauses the multiplexer and schedules a timed close or
 * closes at once. Closing has two phases, and all property changes pass through the synchronized
 * transformSessionProperties, which tells callers whether subscriptions must be re-evaluated.
 */
package com.dortaria.diffusion.clients.impl;

import com.googlecode.cqengine.query.Query;
import com.googlecode.cqengine.query.option.QueryOptions;
import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.client.features.control.clients.ClientControl.CloseReason;
import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.session.impl.SessionLockAcquisition;
import com.dortaria.diffusion.client.topics.TopicSelection;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.clients.CloseReasonUtils;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.command.commands.ping.PingRequest;
import com.dortaria.diffusion.command.commands.ping.PingResponse;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.request.ReconnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;
import com.dortaria.diffusion.comms.connection.server.InboundHandshake;
import com.dortaria.diffusion.comms.http.HTTPMessageChannel;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.NonBlockingWritableNetworkChannel;
import com.dortaria.diffusion.journal.action.ActionType;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.AbortNotificationMessage;
import com.dortaria.diffusion.message.CloseRequestMessage;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.message.ParseMessageException;
import com.dortaria.diffusion.message.ServiceMessage;
import com.dortaria.diffusion.messagechannel.MessageChannelFactory;
import com.dortaria.diffusion.messagechannel.ServerSessionMessageChannelListener;
import com.dortaria.diffusion.messagequeue.OutboundQueueConfiguration;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdImpl;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetrics;
import com.dortaria.diffusion.threads.InboundThreadOnly;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.timeout.Cancellable;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.selections.InternalTopicSelection;
import com.dortaria.diffusion.topics.selections.ScopedTopicSelections;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;
import com.dortaria.diffusion.utils.PropertyUtils;
import com.dortaria.diffusion.utils.ServerPropertyUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.jcip.annotations.GuardedBy;

import org.slf4j.Logger;

/**
 * A class representing a Diffusion client session on the server.
 * <p>
 * A {@link #toClientInfo() client info} may be obtained for the client
 * which captures the current state and resources associated with the
 * client.
 *
 */
@SuppressWarnings("ClassWithTooManyFields")
class ClientImpl implements
    ClientPackageInterface,
    ServerSessionMessageChannelListener,
    ServerMultiplexerClientCallbacks {

    private static final Logger LOG = I18nLogger.getLogger(ClientImpl.class);

    /**
     * Permission set that canModifySession demands when the caller is not this session itself; an
     * empty set is returned instead when it is.
     */
    private static final ImmutableEnumSet<GlobalPermission> MODIFY_SESSION_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.MODIFY_SESSION);
    /**
     * One default options object shared by every instance, passed to each query match in the
     * query-guarded setSessionProperties.
     */
    private static final QueryOptions QUERY_OPTIONS = new QueryOptions();

    private final ClientContext context;
    private final ConnectorContext connectorContext;
    private final PackageServerMultiplexerClient multiplexerClient;
    private final InternalSessionId sessionId;
    private final ServiceWiring serviceWiring;
    private final ConnectionInfo connectionInfo;

    /**
     * Read without the lock through getState but written only inside casState's synchronized
     * block, so a plain read may see a state that is about to change; code that must reason from
     * one value captures it once.
     */
    @GuardedBy("Writes guarded by this")
    private volatile State state; // NOSONAR mutated in this object's monitor
    /**
     * Timed close scheduled while the session awaits reconnection, or null when none is pending;
     * cancelCloseTask cancels and clears it, and every access holds the monitor.
     */
    @GuardedBy("this")
    private Cancellable theFutureClose = null;

    /**
     * Set from the $Principal property by initialiseProperties and changeIdentity; it is the empty
     * string only until the first of these runs.
     */
    private volatile String principal = "";

    /**
     * Assigned only through replaceSessionToken, so it stays null until that method first runs;
     * readers take the volatile value without locking.
     */
    @GuardedBy("Writes guarded by this")
    private volatile SessionToken sessionToken;
    /** Time the outstanding system ping was sent, or 0 if there is none */
    private volatile long pendingSystemPing = 0L;

    /**
     * Replaced as a whole, never mutated in place, so readers need no lock; it is parsed from
     * $Roles or rebuilt by changeRoles.
     */
    private volatile Set<String> assignedRoles = ImmutableSet.empty();

    /**
     * Current indexed property snapshot, starting as the index's empty properties; after
     * construction it is replaced only by transformSessionProperties, and transformations compare
     * instances by identity to detect change.
     */
    private volatile SessionProperties theSessionProperties = SessionIndex.EMPTY_SESSION_PROPERTIES;

    /** The last sequence number from the client */
    private volatile int lastClientSequence = 0;
    /**
     * Used by messageReceived for an ordered lazy write; the read of the field and the set are two
     * separate steps, so the increment depends on messageReceived running only on the session's
     * inbound thread, as its annotation marks.
     */
    private static final AtomicIntegerFieldUpdater<ClientImpl> LAST_CLIENT_SEQUENCE =
        AtomicIntegerFieldUpdater.newUpdater(ClientImpl.class, "lastClientSequence");

    //CHECKSTYLE:OFF
    @SuppressWarnings({"MultiVariableDeclaration","RedundantModifier", "checkstyle:redundantmodifier"})
    @Override
    @com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions(expression = "canModifySession()")
    public final void addTopicNotificationSelection(com.dortaria.diffusion.conversation.ConversationId cid, @com.dortaria.diffusion.server.security.authorisation.annotations.PathPermissions(com.dortaria.diffusion.client.types.PathPermission.SELECT_TOPIC) InternalTopicSelector selector) {
        // The selector must pass the SELECT_TOPIC path check first, then a caller other than this
        // session must hold MODIFY_SESSION; the multiplexer client is reached only if neither
        // check throws.
        com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl.check(SELECT_TOPIC_PERMISSIONS, selector);
        com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl.check(canModifySession());
        multiplexerClient.addTopicNotificationSelection(cid, selector);
    }
    /**
     * Static, so it is initialised when the class loads even though it is declared below the
     * method that first uses it.
     */
    private static final ImmutableEnumSet<PathPermission> SELECT_TOPIC_PERMISSIONS = ImmutableEnumSet.of(PathPermission.SELECT_TOPIC);
    @SuppressWarnings({"MultiVariableDeclaration","RedundantModifier", "checkstyle:redundantmodifier"})
    @Override
    @com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions(expression = "canModifySession()")
    public final void removeTopicNotificationSelection(com.dortaria.diffusion.conversation.ConversationId cid, @com.dortaria.diffusion.server.security.authorisation.annotations.PathPermissions(com.dortaria.diffusion.client.types.PathPermission.SELECT_TOPIC) InternalTopicSelector selector) {
        // Same two checks as the add path, in the same order, before the notification selection is
        // removed.
        com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl.check(SELECT_TOPIC_PERMISSIONS, selector);
        com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl.check(canModifySession());
        multiplexerClient.removeTopicNotificationSelection(cid, selector);
    }
    @SuppressWarnings({"MultiVariableDeclaration","RedundantModifier", "checkstyle:redundantmodifier"})
    @Override
    @com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions(expression = "canModifySession()")
    public final void subscribe(@com.dortaria.diffusion.server.security.authorisation.annotations.PathPermissions(com.dortaria.diffusion.client.types.PathPermission.SELECT_TOPIC) InternalTopicSelector selector, String scope, Runnable onSubscribed) {
        // Subscribing runs the same two checks; the multiplexer client also receives the context's
        // missing-topic notifier factory and the onSubscribed callback.
        com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl.check(SELECT_TOPIC_PERMISSIONS, selector);
        com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl.check(canModifySession());
        multiplexerClient.addSelection(selector, scope, context.getMissingTopicNotifierFactory(), onSubscribed);
    }
    //CHECKSTYLE:ON

    private volatile MessageChannel messageChannel;

    /**
     * Starts as the context's global metrics object, the same one handed to the multiplexer
     * client; setSessionMetrics swaps it and passes the new object on.
     */
    @GuardedBy("writes guarded by this; never null")
    private volatile SessionMetrics metrics;

    /**
     * Builds a session for a fresh connection in CONNECTING; its id comes from the $SessionId
     * entry of the given map, and completeConnection is what later moves it to CONNECTED.
     */
    static ClientImpl create(
        ConnectorContext connectorContext,
        ClientContext clientContext,
        ClientFactory.ServerMultiplexerClientFactory multiplexerClientFactory,
        ConnectionInfo connectionInfo,
        Map<String,String> sessionProperties) {

        final ClientImpl result =
            new ClientImpl(
                sessionProperties,
                connectionInfo,
                connectorContext,
                clientContext,
                multiplexerClientFactory,
                State.CONNECTING);
        // Registration runs after construction because registerSessionProperties passes this to
        // the session index and reads the connection type, so all final fields must already be
        // set.
        result.initialiseProperties(sessionProperties);
        return result;
    }

    /**
     * Rebuilds a session from replicated ClientInfo, keeping its properties and therefore its
     * $SessionId; it starts in FAILING_OVER, so only the failover branch of completeReconnection
     * can connect it.
     */
    static ClientImpl createForFailover(
            ClientInfo originalDetails,
            ConnectorContext connectorContext,
            ClientContext clientContext,
            ClientFactory.ServerMultiplexerClientFactory multiplexerClientFactory,
            ConnectionInfo connectionInfo) {

        Map<String, String> sessionProperties = originalDetails.getSessionProperties();
        final ClientImpl result =
                new ClientImpl(
                        sessionProperties,
                        connectionInfo,
                        connectorContext,
                        clientContext,
                        multiplexerClientFactory,
                        State.FAILING_OVER);
        result.initialiseProperties(sessionProperties);

        return result;
    }

    protected ClientImpl(
            Map<String, String> sessionProperties,
            ConnectionInfo connectionInfo,
            ConnectorContext connectorContext,
            ClientContext clientContext,
            ClientFactory.ServerMultiplexerClientFactory multiplexerClientFactory,
            State initialState) {

        // The id is parsed from the properties rather than generated here, which is what lets a
        // failover copy keep the original session id.
        sessionId = SessionIdImpl.parseString(sessionProperties.get("$SessionId"));

        context = clientContext;
        this.connectorContext = connectorContext;
        this.connectionInfo = connectionInfo;
        this.state = initialState;
        // The service wiring and the multiplexer client are both built with a reference to this
        // object while the constructor is still running.
        serviceWiring = context.getServiceWiringFactory().createServiceWiring(this);
        SessionMetrics globalSessionMetrics = context.getGlobalSessionMetrics();
        metrics = globalSessionMetrics;
        final ConnectorConfig connectorConfig = connectorContext.getConfiguration();
        // The multiplexer client is sized from the connector's queue configuration and reconnect
        // recovery buffer, and starts with the same global metrics object as the metrics field.
        multiplexerClient = multiplexerClientFactory.createMultiplexerClient(
                this,
                connectorConfig,
                connectorContext.getQueueConfiguration(),
                connectorConfig.getReconnect().getRecoveryBufferSize(),
                new ClientMessageQueueCallbacks(this),
                globalSessionMetrics);
    }

    @Override
    public PackageServerMultiplexerClient getMultiplexerClient() {
        return multiplexerClient;
    }

    /**
     * Sets principal and roles directly and registers the whole map in the session index without
     * going through transformSessionProperties, so no update events are raised.
     */
    protected final void initialiseProperties(Map<String, String> sessionProperties) {
        this.principal = sessionProperties.get("$Principal");
        this.assignedRoles = PropertyUtils.stringToSet(sessionProperties.get("$Roles"));
        this.theSessionProperties = registerSessionProperties(sessionProperties);
    }

    /**
     * From CONNECTED the current channel is dropped; from AWAITING_RECONNECTION the pending timed
     * close is cancelled. Both end in RECONNECTING with OK and wait for completeReconnection. Any
     * other state returns UNKNOWN_SESSION if closing down, otherwise CONNECTION_PROTOCOL_ERROR.
     */
    @Override
    public final ResponseCode startReconnection() {
        try (CurrentPrincipal.RestoreAuthentication ra = withSessionSecurityContext()) {
            // The two compare-and-sets are tried in order; a session whose state changes between
            // them falls through to the error branch.
            if (casState(State.CONNECTED, State.RECONNECTING)) {
                closeMessageChannelForReconnect();
                return ResponseCode.OK;
            } else if (casState(State.AWAITING_RECONNECTION, State.RECONNECTING)) {
                cancelCloseTask();
                return ResponseCode.OK;
            } else {
                return getState().toProtocolError();
            }
        }
    }

    @Override
    public final void completeConnection(
            ProtocolVersion negotiatedProtocol,
            InboundHandshake handshake,
            MessageChannelFactory<? super ServerSessionMessageChannelListener> channelFactory) {

        try (CurrentPrincipal.RestoreAuthentication ra = withSessionSecurityContext()) {
            // Only a CONNECTING session may connect; in any other state the handshake is answered
            // with the state's error code and the session is aborted.
            if (!casState(State.CONNECTING, State.CONNECTED)) {
                LOG.debug("Aborting connection, unexpected state: {}", this);
                handshake.respond(
                    ConnectionResponse.createResponse(
                        negotiatedProtocol,
                        getState().toProtocolError()));
                close(ClientControl.CloseReason.ABORTED, new IllegalStateException("Unable to complete connection, incorrect state "+getState()));
            } else {
                try {
                    // getNow(null) throws only if the handshake future has already failed or been
                    // cancelled; if it is still pending it returns null and the connection goes
                    // ahead.
                    handshake.toCompletableFuture().getNow(null);
                } catch (CompletionException | CancellationException e) {
                    handshake.respond(
                            ConnectionResponse.createResponse(
                                    negotiatedProtocol,
                                    ResponseCode.CONNECTION_PROTOCOL_ERROR));
                    close(ClientControl.CloseReason.ABORTED, e);
                    return;
                }

                // The expiry is set before the replicated session is created; the channel is
                // installed only once replication completes, possibly on another thread, so the
                // callback sets the session security context again.
                context.getSessionExpiryManager().setExpiry(this);
                context.getSessionReplicationStrategy().createSession(toClientInfo(), handshake).thenAccept(
                        x -> {
                            try (CurrentPrincipal.RestoreAuthentication ra2 = withSessionSecurityContext()) {
                                final ConnectorConfig connectorConfiguration = connectorContext.getConfiguration();
                                setMessageChannel(
                                    channelFactory,
                                    handshake,
                                    ConnectionResponse.createConnectionResponse(
                                        negotiatedProtocol,
                                        getSessionId(),
                                        getSessionToken(),
                                        connectorConfiguration.getSystemPingFrequency(),
                                        connectorConfiguration.getMaximumMessageSize()
                                        ));
                                LOG.debug("{} connected.", this);
                            }
                        }).exceptionally(
                                ex -> {
                                    // Reached if replication fails or if the thenAccept callback
                                    // itself throws; the state is already CONNECTED by then, so
                                    // close aborts from whatever state is current.
                                    handshake.respond(
                                            ConnectionResponse.createResponse(
                                                    negotiatedProtocol,
                                                    ResponseCode.CONNECTION_PROTOCOL_ERROR));
                                    close(ClientControl.CloseReason.ABORTED, ex);
                                    return null;
                                });
            }
        }
    }

    @Override
    public final void completeReconnection(
            String remoteIPAddress,
            ReconnectionRequest reconnectionRequest,
            InboundHandshake handshake,
            MessageChannelFactory<? super ServerSessionMessageChannelListener> channelFactory,
            ClientInfo oldClientInfo) {

        try (
                CurrentPrincipal.RestoreAuthentication ra = withSessionSecurityContext()
        ) {

            final ProtocolVersion protocol = reconnectionRequest.getProtocolVersion();
            // The next inbound sequence the server needs: if the last message received carried 7,
            // the client must still be able to send from 8.
            final int requiredClientSequence = lastClientSequence + 1;

            // these methods could change the state, we want to capture it once here and reason from it
            // below
            State entryState = getState();

            if (entryState == State.FAILING_OVER) {
                // Failover recovers the session's topic selections from replication using the old
                // and current ClientInfo; an empty result or a lost compare-and-set answers
                // UNKNOWN_SESSION and aborts.
                final Optional<ScopedTopicSelections> recoveredSelections =
                        context.getSessionReplicationStrategy().recover(
                                new ClientInfo(getSessionToken(), connectionInfo, theSessionProperties.getAllProperties()),
                                oldClientInfo);
                // The property notification runs as the compare-and-set action, inside the
                // monitor, in place of onStateChange, so no open or disconnect event fires for
                // this transition.
                if (!recoveredSelections.isPresent()
                        || !casState(
                                State.FAILING_OVER,
                                State.CONNECTED,
                                (o, n, c) -> notifySessionPropertiesAfterReconnectionOrFailover(
                                        oldClientInfo,
                                        context.getSessionEventNotifier()::onSessionFailover,
                                        remoteIPAddress))) {
                    handshake.respond(
                            ConnectionResponse.createResponse(
                                    protocol,
                                    ResponseCode.UNKNOWN_SESSION));
                    LOG.warn("CLIENTS_RECOVERY_FAILED", this);
                    close(ClientControl.CloseReason.ABORTED, null);
                    return;
                }

                // This session's multiplexer was built fresh by createForFailover and holds no
                // earlier outbound messages, so failover always answers
                // RECONNECTED_WITH_MESSAGE_LOSS.
                setMessageChannel(
                        channelFactory,
                        handshake,
                        ConnectionResponse.createReconnectionResponse(
                                ResponseCode.RECONNECTED_WITH_MESSAGE_LOSS,
                                protocol,
                                getSessionId(),
                                getSessionToken(),
                                connectorContext.getConfiguration().getSystemPingFrequency(),
                                requiredClientSequence
                            ));

                // Selections are recovered only after the new channel has been installed.
                multiplexerClient.recoverSelections(recoveredSelections.get());
                LOG.debug("{} failed over.", this);
                return;
            } else if (entryState == State.RECONNECTING) {
                final int lastServerSequence = reconnectionRequest.lastServerSequence();

                // Outbound recovery needs everything after the client's last received message,
                // hence lastServerSequence plus one; either kind of loss has already answered the
                // handshake and closed the session when this returns true.
                if (messagesLost(
                        reconnectionRequest.availableClientSequence(),
                        requiredClientSequence,
                        multiplexerClient.getAvailableSequence(),
                        lastServerSequence+1,
                        handshake,
                        protocol)) {
                    return;
                }

                // A one-element array lets the compare-and-set lambda report whether the
                // properties changed, since a lambda cannot assign a local variable.
                final boolean[] propertiesChanged = {false};

                if (casState(
                        State.RECONNECTING,
                        State.CONNECTED,
                        (o, n, c) -> propertiesChanged[0] = notifySessionPropertiesAfterReconnectionOrFailover(
                                oldClientInfo,
                                context.getSessionEventNotifier()::onSessionReconnect,
                                remoteIPAddress))
                        ) {
                    // Recovery from the client's last received sequence runs before the new
                    // channel is installed and unpaused by setMessageChannel.
                    multiplexerClient.onReconnectedRecoverMessages(lastServerSequence);
                    setMessageChannel(
                            channelFactory,
                            handshake,
                            ConnectionResponse.createReconnectionResponse(
                                    ResponseCode.RECONNECTED,
                                    protocol,
                                    getSessionId(),
                                    getSessionToken(),
                                    connectorContext.getConfiguration().getSystemPingFrequency(),
                                    requiredClientSequence
                                    ));

                    // A change here, for example a new $ClientIP, can alter which topics the
                    // session's selectors match, so subscriptions are evaluated again.
                    if (propertiesChanged[0]) {
                        multiplexerClient.reevaluateSubscriptions(this);
                    }
                    LOG.debug("{} reconnected.", this);
                    return;
                }
            }

            // Reached when the entry state was neither FAILING_OVER nor RECONNECTING, or when the
            // RECONNECTING compare-and-set lost a race.
            handshake.respond(
                    ConnectionResponse.createResponse(
                            protocol,
                            getState().toProtocolError()));
            close(ClientControl.CloseReason.ABORTED, new IllegalStateException("Unable to complete reconnection, incorrect state "+getState()));
        }
    }

    /**
     * Starts from the old ClientInfo's properties, overwrites the connection-dependent fixed
     * properties with this connection's values and diffs the two maps. With no difference the
     * notifier gets the old map and the current snapshot, which is kept; otherwise the new map is
     * registered, notified and replicated. Returns whether the snapshot was replaced. It runs
     * inside casState's monitor, and transformSessionProperties takes that same monitor again,
     * which Java allows.
     */
    private boolean notifySessionPropertiesAfterReconnectionOrFailover(
            ClientInfo oldInfo, BiConsumer<Map<String, String>, SessionProperties> notifier, String remoteIPAddress) {

        return transformSessionProperties(
                old -> {
                    // Notify the listeners; if the session properties changed, also register them
                    // and update the session replication cluster.
                    final Map<String, String> oldProperties = oldInfo.getSessionProperties();
                    final Map<String, String> newProperties = new HashMap<>(oldProperties);
                    newProperties.put("$ClientIP", remoteIPAddress);
                    final InternalConnectionType connectionType = getConnectionType();
                    newProperties.put("$ClientType", connectionType.getClientType().toString());
                    newProperties.put("$Connector", connectorContext.getConfiguration().getName());
                    newProperties.put("$Transport", connectionType.getTransportType().toString());
                    newProperties.put("$ServerName", context.getServerName());
                    final Map<String, String> oldValues = ServerPropertyUtils.diffSessionProperties(
                            oldProperties,
                            newProperties
                        );
                    // An empty diff means reconnecting from the same address, connector and
                    // transport changed nothing, so the existing snapshot instance is returned and
                    // no change is reported.
                    if (oldValues.isEmpty()) {
                        notifier.accept(oldProperties, old);
                        return old;
                    } else {
                        return newSessionProperties(
                                notifier,
                                oldValues,
                                newProperties);
                    }
                }
            );
    }

    /**
     * An available sequence above the required one means the messages between them are gone.
     * Example: required inbound 8, available inbound 10 gives a loss of 2, the handshake gets
     * RECONNECTION_FAILED_MESSAGE_LOSS and the session is aborted. Outbound works the same way
     * with the multiplexer's available sequence against the client's last received plus one. A
     * loss of zero or below passes.
     */
    private boolean messagesLost(
            final int availableInbound,
            final int requiredInbound,
            final int availableOutbound,
            final int requiredOutbound,
            InboundHandshake handshake,
            ProtocolVersion protocol) {
        LOG.trace("messagesLost({}, {}, {}, {})", availableInbound, requiredInbound, availableOutbound, requiredOutbound);
        final int inboundLoss = availableInbound - requiredInbound;

        if (inboundLoss > 0) {
            handshake.respond(
                    ConnectionResponse.createResponse(
                            protocol,
                            ResponseCode.RECONNECTION_FAILED_MESSAGE_LOSS));
            LOG.info("CLIENTS_RECONNECT_LOST_INBOUND_MESSAGES", inboundLoss, this);
            close(ClientControl.CloseReason.ABORTED, null);
            return true;
        }

        final int outboundLoss = availableOutbound - requiredOutbound;

        if (outboundLoss > 0) {
            handshake.respond(
                    ConnectionResponse.createResponse(
                            protocol,
                            ResponseCode.RECONNECTION_FAILED_MESSAGE_LOSS));
            LOG.info("CLIENTS_RECONNECT_LOST_OUTBOUND_MESSAGES", outboundLoss, this);
            close(ClientControl.CloseReason.ABORTED, null);
            return true;
        }

        return false;
    }

    /**
     * Creates the channel with this session as listener, has the handshake format the response for
     * it, records the traffic, then publishes the channel and hands it with the response buffer to
     * the multiplexer client.
     */
    private void setMessageChannel(
            MessageChannelFactory<? super ServerSessionMessageChannelListener> channelFactory,
            InboundHandshake handshake,
            ConnectionResponse connectionResponse) {

        final MessageChannel channel =
            channelFactory.create(
                connectionInfo,
                multiplexerClient,
                this,
                connectorContext.getConfiguration().getMaximumMessageSize());

        ByteBuffer formattedResponse;
        try {
            formattedResponse =
                handshake.complete(
                    connectionResponse,
                    channel,
                    connectorContext.getQueueConfiguration().getMaximumQueueSize());
        } catch (IOException e) {
            // On an IOException the session is aborted and the new channel is never published.
            close(CloseReason.ABORTED, e);
            return;
        }

        // Only handshake bytes are counted inbound, with no messages; the response size is taken
        // from remaining() before the buffer is handed on to the multiplexer client.
        updateInboundStatistics(0, 0, handshake.getRequestBytes());
        updateOutboundStatistics(formattedResponse.remaining());

        // The channel is published before the multiplexer starts using it; a multiplexer paused while the
        // client was away then sends what it held.
        messageChannel = channel;
        multiplexerClient.completeConnection(channel, formattedResponse);
        // Unpausing comes last, after the multiplexer client has the new channel.
        unpause();
    }

    @Override
    public final String getClientID() {
        return getSessionId().toString();
    }

    @Override
    public final InternalSessionId getSessionId() {
        return sessionId;
    }

    /**
     * Swaps the token under the monitor and returns the previous one, which is null on the first
     * call.
     */
    @Override
    public final synchronized SessionToken replaceSessionToken(SessionToken newToken) {
        assert newToken != null : "The session token should not be explicitly set to null";
        final SessionToken old = this.sessionToken;
        this.sessionToken = newToken;
        return old;
    }

    @Override
    public final SessionToken getSessionToken() {
        return sessionToken;
    }

    @Override
    public final ProtocolVersion getProtocolVersion() {
        return connectionInfo.getProtocolVersion();
    }

    @Override
    public final InternalConnectionType getConnectionType() {
        return connectionInfo.getConnectionType();
    }

    @Override
    public final boolean isConnected() {
        return getState() == State.CONNECTED;
    }

    @Override
    public final boolean isAwaitingReconnection() {
        return getState() == State.AWAITING_RECONNECTION;
    }

    @Override
    public final String getRemoteAddress() {
        // Taken from the $ClientIP property, so it follows each property update, including the one
        // made on reconnection.
        return theSessionProperties.getProperty("$ClientIP");
    }

    @Override
    public final String getConnectorName() {
        return connectorContext.getConfiguration().getName();
    }

    @Override
    public final CompletableFuture<Boolean> reauthenticate(String newPrincipal, Credentials credentials, Map<String, String> proposedProperties) {
        // Validation is delegated to the context's reauthenticator; this session's identity
        // changes only if changeIdentity is later called with the result.
        return context.getReauthenticator().validateReauthenticate(this, newPrincipal, credentials, proposedProperties);
    }

    @Override
    public final void changeIdentity(Map<String, String> authenticationResult) {
        // Principal and roles are replaced inside the transformation even when no property
        // differs. Only a non-empty diff between the current properties and the authentication
        // result registers, notifies and replicates a new snapshot.
        boolean sessionPropertiesChanged = transformSessionProperties(
        old -> {
            final Map<String, String> oldProperties = old.getAllProperties();
            this.principal = authenticationResult.get("$Principal");
            this.assignedRoles = PropertyUtils.stringToSet(authenticationResult.get("$Roles"));
            final Map<String, String> oldValues =
                    ServerPropertyUtils.diffSessionProperties(oldProperties,
                            authenticationResult);

            if (oldValues.isEmpty()) {
                return old;
            } else {
                return newSessionProperties(
                        context.getSessionEventNotifier()::onSessionUpdate,
                        oldValues,
                        authenticationResult);
            }
        });
        // After a real change the expiry is reset and subscriptions are evaluated again, since the
        // new principal or roles may affect them.
        if (sessionPropertiesChanged) {
            context.getSessionExpiryManager().resetExpiry(this);
            multiplexerClient.reevaluateSubscriptions(this);
        }
    }

    /**
     * Registers the new map in the session index, notifies listeners with the old values of the
     * changed keys and the new snapshot, then sends the new properties to replication. All callers
     * reach it from inside transformSessionProperties, so it runs under the monitor.
     */
    private SessionProperties newSessionProperties(
            BiConsumer<Map<String, String>, SessionProperties> notifier, Map<String, String> oldValues,
            Map<String, String> newProperties) {
        final SessionProperties newSessionProperties = registerSessionProperties(newProperties);
        notifier.accept(
                oldValues,
                newSessionProperties
            );
        context.getSessionReplicationStrategy().updateSessionProperties(
                getSessionId(),
                getSessionToken(),
                newProperties
            );
        return newSessionProperties;
    }

    @Override
    public final String getPrincipal() {
        return principal;
    }

    @Override
    public final Set<String> getAssignedRoles() {
        //Role values are parsed and stored in the assignedRoles field.
        return assignedRoles;

    }

    @Override
    public final MessageChannel getMessageChannel() {
        return messageChannel;
    }

    @Override
    public final void removeTopicNotificationListener(ConversationId cid) {
        multiplexerClient.removeTopicNotificationListener(cid);
    }

    @Override
    @GlobalPermissions(expression = "canModifySession()")
    public final void unsubscribe(InternalTopicSelector selector, String scope, Topics.UnsubscribeReason reason) {
        // Only the session-modification check applies here; no path permission is checked on the
        // selector.
        AccessControl.check(canModifySession());
        multiplexerClient.removeSelection(selector, scope, reason);
    }

    @Override
    public final void unsubscribeAllScopes(InternalTopicSelector selector, Topics.UnsubscribeReason reason) {
        // No access check is made before removing the selector from every scope.
        multiplexerClient.removeSelectionFromAllScopes(selector, reason);
    }

    @Override
    public final CompletableFuture<Map<String, List<InternalTopicSelection>>> getTopicSelections() {
        return multiplexerClient.getTopicSelections();
    }

    /**
     * An empty set means no global permission is needed; the identity comparison makes that the
     * case only while this session itself is the current principal.
     */
    @Override
    public final ImmutableEnumSet<GlobalPermission> canModifySession() {
        //Return instance of MODIFY_SESSION_PERMISSIONS if we are not currently running in the context of
        //this client ...
        return CurrentPrincipal.currentPrincipal() == this ? ImmutableEnumSet.empty() : MODIFY_SESSION_PERMISSIONS;
    }

    @Override
    @GlobalPermissions(expression = "canModifySession()")
    public final boolean close(CloseReason reason, Throwable cause) {

        // After the permission check the close is attempted from the state read now; it returns
        // false if the session is already closing down or its state changes before the
        // compare-and-set.
        AccessControl.check(canModifySession());

        return completeClose(getState(), reason, cause);
    }

    /**
     * Decides between keeping a session alive for reconnection and closing it. A non-recoverable
     * reason or a reconnect period of zero or less closes at once from the state read on entry.
     */
    final void awaitReconnectionOrClose(final CloseReason reason, final Throwable cause) {
        final State entryState = getState();

        if (!CloseReasonUtils.isRecoverable(reason)) {
            completeClose(entryState, reason, cause);
            return;
        }

        final long reconnectionPeriod = getReconnectPeriod();
        if (reconnectionPeriod <= 0) {
            completeClose(entryState, reason, cause);
            return;
        }

        try (CurrentPrincipal.RestoreAuthentication ra = withSessionSecurityContext()) {
            // The session is left alone if it is already closing or already waiting, or if it is
            // reconnecting over a new channel, whose start dropped the channel that is reported lost
            // here. A failed compare-and-set means another thread changed the state first, and that
            // thread owns the outcome.
            if (!entryState.isClosingDown() && entryState != State.AWAITING_RECONNECTION
                && entryState != State.RECONNECTING) {

                // The multiplexer holds what is published while the client is away, conflated if the session
                // conflates. It is paused under the state monitor, so before a reconnection can unpause it.
                if (!casState(entryState, State.AWAITING_RECONNECTION, (o, n, c) -> {
                    // Pausing inside the compare-and-set action means it happens under the
                    // monitor, before any reconnection can take the monitor and unpause.
                    pause();
                    onStateChange(o, n, c);
                })) {
                    // Losing the compare-and-set means another thread changed the state first and
                    // owns the outcome, so nothing more is done here.
                    return;
                }
                LOG.debug("{}: {} keeping alive for {} ms.",
                    this, reason, reconnectionPeriod);

                // The outbound queue is allowed to grow to the reconnect maximum queue depth while
                // no channel drains it.
                multiplexerClient.extendQueue(
                    connectorContext.getConfiguration().getReconnect().getMaximumQueueDepth());

                closeMessageChannelForReconnect();

                cancelCloseTask();
                synchronized (this) {
                    // The timeout closes only if the state is still AWAITING_RECONNECTION; once
                    // startReconnection moves it to RECONNECTING the timed close does nothing,
                    // even if cancellation came too late.
                    theFutureClose = context.getTimeoutSupervisor().scheduleTimeout(
                        now -> completeClose(
                        State.AWAITING_RECONNECTION,
                        reason,
                        cause),
                        reconnectionPeriod,
                        TimeUnit.MILLISECONDS);
                }
                // A ping outstanding on the lost channel is forgotten, so checkConnection starts
                // afresh after reconnection.
                resetPing();
            }
        }
    }

    /**
     * The shorter of the client's proposed reconnect time and the connector keep-alive: a proposal
     * of 60000 ms with a keep-alive of 30000 ms gives 30000 ms.
     */
    @Override
    public final long getReconnectPeriod() {
        return Math.min(
            connectionInfo.getClientProposedReconnectTime(),
            connectorContext.getConfiguration().getReconnect().getKeepAlive());
    }

    /**
     * Synchronized so that the cancellation and clearing cannot interleave with the scheduling in
     * awaitReconnectionOrClose.
     */
    private synchronized void cancelCloseTask() {
        if (theFutureClose != null) {
            theFutureClose.cancel();
            theFutureClose = null;
        }
    }

    /**
     * The state moves to CLOSING here, so only one caller wins the close. The removal of its
     * replicated copy, the final move to CLOSED, removal from the index and multiplexer clean-up
     * run later on the session's inbound thread, after work already queued there.
     */
    private boolean completeClose(State expectedState, CloseReason reason, Throwable cause) {
        try (CurrentPrincipal.RestoreAuthentication ra = withSessionSecurityContext()) {
            // The closing-down check comes first because casState asserts that old and new states
            // differ, and an expected state of CLOSING would otherwise request CLOSING to CLOSING.
            if (expectedState.isClosingDown() || !casState(expectedState, State.CLOSING)) {
                return false;
            }

            // The close is logged while the channel is still set, so the log can report it.
            context.getCloseLogger().logClosing(this, messageChannel, reason, cause);

            cancelCloseTask();
            executeInInboundThread(() -> {
                try (CurrentPrincipal.RestoreAuthentication ra2 = withSessionSecurityContext()) {
                    context.getSessionReplicationStrategy().onSessionClose(sessionId);
                    casStateClosed(reason);
                    deregisterFromSessionIndex();
                    LOG.debug("{} closed: {}.", this, reason);
                    // The field is cleared before multiplexer clean-up, so getMessageChannel and
                    // toString no longer report the closed channel.
                    messageChannel = null;
                    cleanUpMultiplexerAfterClose(reason);
                }
            });

            return true;
        }
    }

    /**
     * Protocol 10 and later clients are unregistered and sent an abort notification; older clients
     * only have the channel closed and unregistered, with a callback that does nothing.
     */
    protected void cleanUpMultiplexerAfterClose(CloseReason reason) {
        if (getProtocolVersion().isAtLeast(ProtocolVersion.PROTOCOL_10_VERSION)) {
            unregisterAndSendAbort(AbortNotificationMessage.INSTANCE);
        } else {
            multiplexerClient.closeMessageChannelAndUnregister(() -> {});
        }
    }

    /**
     * Reads the field once so a concurrent clear cannot lead to a null dereference; the field is
     * cleared and the listener removed before the local close is requested.
     */
    private void closeMessageChannelForReconnect() {
        MessageChannel mc = messageChannel;
        if (mc != null) {
            messageChannel = null;
            mc.removeListener();
            mc.requestLocalClose();
        }
    }

    @InboundThreadOnly
    @Override
    public final void httpReadEOF(NetworkChannel channel) {
        // With no channel set nothing happens; otherwise the inbound side is closed from the
        // multiplexer's event queue and the captured channel is then told the connection was lost.
        final MessageChannel mc = messageChannel;
        if (mc != null) {
            multiplexerClient.enqueueEvent(multiplexerState -> {
                channel.nonBlockingCloseInbound(
                    multiplexerClient,
                    () -> mc.onCloseCompleted(MessageChannelClosedReason.CONNECTION_LOST));
            });
        }
    }

    @Override
    public final void send(Message message) {
        // Outbound messages always go through the multiplexer client's queue rather than straight
        // to the channel.
        multiplexerClient.sendMessage(message);
    }

    @Override
    public final void updateInboundStatistics(int messageCount, int billedMessageCount, int bytesReceived) {
        metrics.updateInboundMessages(messageCount, billedMessageCount, bytesReceived);
    }

    @Override
    public final void updateOutboundStatistics(int bytesSent) {
        // Outbound statistics count bytes only; message counts are passed as zero here.
        metrics.updateOutboundMessages(0L, 0L, bytesSent);
    }

    @MultiplexerOnly
    @Override
    public final void messageSendComplete(
        MultiplexerState multiplexerState,
        MessageChannelListener.SendResult result,
        int messageCount,
        int billedMessageCount,
        int bytesWritten,
        long startTime) {

        // Forwards the result and counts to the multiplexer client; the multiplexer state and
        // start time are not used.
        multiplexerClient.messageSendComplete(result, messageCount, billedMessageCount, bytesWritten);
    }

    @Override
    public final void setQueueNotificationThresholds(int lower, int upper) {
        // The multiplexer client is reconfigured with the configuration that withThresholds
        // returns for the new bounds; setConflation works the same way.
        final OutboundQueueConfiguration configuration =
            multiplexerClient.getConfiguration().withThresholds(lower, upper);
        multiplexerClient.reconfigure(configuration);
    }

    @Override
    public final boolean isConflating() {
        return multiplexerClient.getConfiguration().isConflationEnabled();
    }

    @Override
    public final void setConflation(boolean conflate) {
        multiplexerClient.reconfigure(multiplexerClient.getConfiguration().withConflation(conflate));
    }

    @Override
    public final void pause() {
        // Pausing marks the channel busy in the multiplexer client, and unpause marks it ready to
        // send again.
        multiplexerClient.setMessageChannelBusy();
    }

    @Override
    public final void unpause() {
        multiplexerClient.setMessageChanelReadyToSend();
    }

    /**
     * A two-strike liveness check for a connected session with a channel: a call with no ping
     * outstanding records the time and sends one, and a later call that still finds it outstanding
     * treats the client as unresponsive. Only whether the value is above zero matters.
     */
    @Override
    public final void checkConnection() {
        final MessageChannel mc = messageChannel;
        if (isConnected() && mc != null) {
            final long lastPingRequestTime = pendingSystemPing;
            if (lastPingRequestTime > 0) {
                awaitReconnectionOrClose(CloseReason.CLIENT_UNRESPONSIVE, null);
            } else {
                pendingSystemPing = SystemTime.currentTimeMillis();
                sendPing();
            }
        }
    }

    protected void sendPing() {
        try (CurrentPrincipal.RestoreAuthentication ra = withSessionSecurityContext()) {
            ServiceReference<PingRequest, PingResponse> pingService =
                getServiceWiring().getServiceLocator().obtainService(CommonServices.SYSTEM_PING);
            // Any completion, including failure or a closed session, resets the pending ping, so
            // only a ping that never completes leads to CLIENT_UNRESPONSIVE.
            pingService.sendCommand(PingRequest.PING_REQUEST).whenComplete((response, th) -> {
                try (CurrentPrincipal.RestoreAuthentication ra2 = SessionLogContext.withAuthenticatedPrincipalAndSessionLogContext(this)) {
                    if (response != null) {
                        LOG.trace("{}: received system ping response", this);
                    } else if (th instanceof SessionClosedException) {
                        LOG.trace("{}: system ping discarded, the session has been closed", this);
                    } else {
                        LOG.trace("{}: system ping discarded", this, th);
                    }
                    resetPing();
                }
            });
        }
    }

    protected final void resetPing() {
        pendingSystemPing = 0;
    }

    @InboundThreadOnly
    @Override
    public final void messageReceived(Message message) {

        // The sequence advances before the message is handled, so a message received after 7
        // records 8 even if handling it fails.
        LAST_CLIENT_SEQUENCE.lazySet(this, lastClientSequence + 1);

        try (CurrentPrincipal.RestoreAuthentication ctc = withSessionSecurityContext()) {
            // Handle message

            handleMessage(message);
        }
    }

    /**
     * Service messages go to the context's handler with this::send as the reply path, and a parse
     * failure closes the session with INVALID_INBOUND_MESSAGE. A close request closes it as
     * CLOSED_BY_CLIENT, and any other message is only logged.
     */
    @InboundThreadOnly
    private void handleMessage(Message message) {
        LOG.debug("Message from client {}: {}", this, message);

        if (message instanceof ServiceMessage) {
            try {

                // Service processing
                context.getServiceMessageHandler().handleServiceMessage(
                    this, this::send, (ServiceMessage) message);
            } catch (ParseMessageException e) { //NOSONAR Log
                close(ClientControl.CloseReason.INVALID_INBOUND_MESSAGE, e);
            }
        } else if (message instanceof CloseRequestMessage) {
            // graceful client close
            close(ClientControl.CloseReason.CLOSED_BY_CLIENT, null);
        } else {
            // Should not get here
            LOG.error("Unrecognised message received: {}", message);
        }
    }

    @Override
    public final void messageChannelClosed(MessageChannelClosedReason reason, Throwable cause) {
        // Moved to the session's inbound thread so the reaction to a closed channel is queued
        // behind inbound work already waiting there.
        executeInInboundThread(() -> awaitReconnectionOrClose(convertChannelClosedReason(reason), cause));
    }

    @Override
    public final ServerTopicSelectorParser getSelectorParser() {
        return getClientContext().getTopicSelectorParser();
    }

    private void executeInInboundThread(Runnable action) {
        // Keyed by the session id, so every task this class queues for one session uses the same
        // affinity key.
        connectorContext.getInboundThreadPool().execute(inboundThreadAffinityKey(), action::run);
    }

    @Override
    public final void setLastPollRequest(NonBlockingWritableNetworkChannel channel, InternalHTTPRequest request) {
        try (CurrentPrincipal.RestoreAuthentication ra = withSessionSecurityContext()) {
            // The poll request's size is counted as inbound bytes even when there is no channel to
            // attach it to.
            updateInboundStatistics(0, 0, request.size());
            MessageChannel mc = messageChannel;
            if (mc != null) {
                try {
                    // The poll is handed on only when the current channel is an HTTP message
                    // channel; any other channel type is logged and the poll is not attached.
                    multiplexerClient.setLastPollRequest((HTTPMessageChannel)mc, channel, request);
                } catch (ClassCastException ex){
                    LOG.info("HTTP_POLL_INVALID_MESSAGE_CHANNEL", messageChannel);
                }
            }
        }
    }

    /**
     * Reads the volatile field without the monitor, so the multiplexer may ask for the properties while a
     * property change holds the monitor and waits for the multiplexer.
     */
    @Override
    public final SessionProperties getSessionProperties() {
        return theSessionProperties;
    }

    @SuppressWarnings("ReturnOfCollectionOrArrayField")
    @Override
    public final ServiceWiring getServiceWiring() {
        return serviceWiring;
    }

    @SuppressWarnings("ReturnOfCollectionOrArrayField")
    @Override
    public final ClientContext getClientContext() {
        return context;
    }

    /*
     * Setting state
     */
    private State getState() {
        // Plain volatile read; the value can change right after it is returned.
        return state;
    }

    private boolean casState(State oldState, State newState) {
        return casState(oldState, newState, this::onStateChange);
    }

    /**
     * The only transition that carries a close reason; the three-argument overload asserts its
     * target is never CLOSED.
     */
    private boolean casStateClosed(CloseReason closeReason) {
        return casState(State.CLOSING, State.CLOSED, closeReason, this::onStateChange);
    }

    /**
     * Runs inside the monitor. CLOSED is tested first, then any move away from CONNECTED is a
     * disconnect, flagged when the session will await reconnection, and CONNECTING to CONNECTED is
     * an open, which is also journaled. Reconnection and failover pass their own actions instead,
     * so this method raises no event for them.
     */
    private void onStateChange(State oldState, State newState, CloseReason closeReason) {
        if (newState == State.CLOSED) {
            context.getSessionEventNotifier().onSessionClose(closeReason, theSessionProperties);

        } else if (oldState == State.CONNECTED) {
            context.getSessionEventNotifier().onSessionDisconnect(
                    theSessionProperties, newState == State.AWAITING_RECONNECTION);

        } else if (newState == State.CONNECTED && oldState == State.CONNECTING) {
            context.getSessionEventNotifier().onSessionOpen(theSessionProperties);
            context.getActionJournaler().journal(
                ActionType.CLIENT_CONNECTION_ACTION.getId(),
                getDefaultJournableContext(),
                theSessionProperties.getAllProperties(),
                null);
        }
    }

    @Override
    public void journalSessionLockReleased(SessionLockAcquisition sessionLockAcquisition) {
        // Journals the release only if journaling is enabled for that action, combining this
        // session's context with the lock acquisition's.
        if (context.getActionJournaler().isJournalerAndActionJournalingEnabled(
            ActionType.RELEASE_SESSION_LOCK_ACTION.getId())) {
            context.getActionJournaler().journal(
                ActionType.RELEASE_SESSION_LOCK_ACTION.getId(),
                getJournableContext(),
                sessionLockAcquisition.getJournableContext(),
                null);
        }
    }

    /**
     * Four entries (id, principal, connection type and protocol byte), returned as an unmodifiable
     * map.
     */
    Map<String, Object> getDefaultJournableContext() {
        Map<String, Object> journableContext = new HashMap<>(4);
        journableContext.put("id", sessionId.toString());
        journableContext.put("principal", this.principal);
        journableContext.put("connection_type", getConnectionType());
        journableContext.put("protocol", getProtocolVersion().asByte());
        return Collections.unmodifiableMap(journableContext);
    }

    private boolean casState(State oldState, State newState, CasAction action) {
        assert newState != State.CLOSED;
        return casState(oldState, newState, null, action);
    }

    /**
     * The check, the set and the action run under the monitor, so each transition is seen by
     * exactly one caller. Logging and lifecycle notifications run after the monitor is released.
     */
    private boolean casState(State oldState, State newState, CloseReason closeReason, CasAction action) {
        assert oldState != newState : newState;

        synchronized (this) {
            if (state != oldState) {
                return false;
            }
            state = newState;
            action.accept(oldState, newState, closeReason);
        }

        // Remote server sessions log state changes at info level; all other sessions log at debug.
        if (isRemoteServerClient()) {
            LOG.info(
                "CLIENTS_REMOTE_CONNECTION_STATE_CHANGED",
                this,
                oldState,
                newState);
        } else {
            LOG.debug("{}: State changed from {} to {}.",
                this, oldState, newState);
        }

        // Follows the same order as onStateChange, except that any move into CONNECTED, including
        // reconnection and failover, notifies connected.
        if (newState == State.CLOSED) {
            context.getLifecycleNotification().notifyClosed(this, closeReason);
        } else if (oldState == State.CONNECTED) {
            context.getLifecycleNotification().notifyDisconnected(this);
        } else if (newState == State.CONNECTED) {
            context.getLifecycleNotification().notifyConnected(this);
        }

        return true;
    }

    @FunctionalInterface
    private interface CasAction {
        /**
         * Receives the old and new state and the close reason, which is null except for the move
         * from CLOSING to CLOSED.
         */
        void accept(State oldState, State newState, CloseReason closeReason);
    }

    /**
     * The state of the session.
     */
    protected enum State {
        CONNECTING,
        CONNECTED,
        CLOSING,
        CLOSED,
        AWAITING_RECONNECTION,
        RECONNECTING,
        FAILING_OVER;

        /**
         * CLOSING and CLOSED both count, so no transition starts from either through
         * completeClose.
         */
        boolean isClosingDown() {
            return this == CLOSED || this == CLOSING;
        }

        /**
         * A closing-down session reports UNKNOWN_SESSION to a connecting client; any other
         * unexpected state is a protocol error.
         */
        ResponseCode toProtocolError() {
            return isClosingDown()
                ? ResponseCode.UNKNOWN_SESSION
                : ResponseCode.CONNECTION_PROTOCOL_ERROR;
        }
    }

    /**
     * Maps channel close reasons to session close reasons; read and write errors both become
     * IO_EXCEPTION, and both sequence errors become LOST_MESSAGES. Any reason not listed, apart
     * from the one excluded by the assertion, maps to INTERNAL_ERROR. awaitReconnectionOrClose
     * then asks CloseReasonUtils whether the result is recoverable.
     */
    private static CloseReason convertChannelClosedReason(MessageChannelClosedReason reason) {
        assert MessageChannelClosedReason.SESSION_UNKNOWN_TO_SERVER != reason;
        final CloseReason result;
        switch (reason) {
        case CONNECTION_LOST:
            result = ClientControl.CloseReason.CONNECTION_LOST;
            break;
        case MESSAGE_TOO_LARGE:
            result = ClientControl.CloseReason.MESSAGE_TOO_LARGE;
            break;

        case READ_ERROR:
        case WRITE_ERROR:
            result = ClientControl.CloseReason.IO_EXCEPTION;
            break;
        case REMOTE_CLOSE_REQUESTED:
            // Graceful close initiated by client
            result = ClientControl.CloseReason.CLOSED_BY_CLIENT;
            break;
        case LOCAL_CLOSE_REQUESTED:
            // Graceful close initiated by server
            result = ClientControl.CloseReason.CLOSED_BY_CONTROLLER;
            break;
        case SEQUENCE_ERROR_TIMEOUT:
        case SEQUENCE_ERROR_DUPLICATE:
            result = ClientControl.CloseReason.LOST_MESSAGES;
            break;
        case MESSAGE_QUEUE_LIMIT_REACHED:
            result = ClientControl.CloseReason.MESSAGE_QUEUE_LIMIT_REACHED;
            break;
        case MESSAGES_LOST:
            result = ClientControl.CloseReason.ABORTED;
            break;
        default:
            result = ClientControl.CloseReason.INTERNAL_ERROR;
            break;
        }
        return result;
    }

    @Override
    public final ClientInfo toClientInfo() {
        // The properties field is read once so all property values come from one snapshot, even if
        // a change lands during the call.
        final SessionProperties sessionProperties = theSessionProperties;
        return new ClientInfo(
            this.getSessionToken(),
            this.connectionInfo,
            sessionProperties.getAllProperties());
    }

    @Override
    public final Object inboundThreadAffinityKey() {
        // The session id serves as the key for every task queued through executeInInboundThread.
        return sessionId;
    }

    @Override
    public final Map<String, String> setSessionProperties(
            Map<String, String> overwriteProperties,
            List<String> removeProperties) {
        // Collects whatever diffSessionProperties reports between the old and new maps; the same
        // map goes to listeners and is returned, and it is empty when nothing changed.
        final Map<String, String> changes = new HashMap<>();

        boolean sessionPropertiesChanged =  transformSessionProperties(
                old -> {
                    Map<String, String> oldProperties = old.getAllProperties();
                    Map<String, String> newProperties = new HashMap<>(oldProperties);

                    // Requested removals of fixed session properties are ignored, and overwrites
                    // are applied only to keys that isSettableSessionProperty accepts.
                    removeProperties.stream()
                            .filter(k -> !PropertyUtils.isFixedSessionProperty(k))
                            .forEach(newProperties::remove);

                    ServerPropertyUtils.updateSessionProperties(
                            newProperties,
                            overwriteProperties,
                            ServerPropertyUtils::isSettableSessionProperty);
                    changes.putAll(
                            ServerPropertyUtils.diffSessionProperties(oldProperties, newProperties));

                    if (changes.isEmpty()) {
                        return old;
                    } else {
                        return newSessionProperties(
                                context.getSessionEventNotifier()::onSessionUpdate,
                                changes,
                                newProperties);
                    }
                });
        if (sessionPropertiesChanged) {
            multiplexerClient.reevaluateSubscriptions(this);
        }
        return changes;
    }

    /**
     * Holds the monitor across the match and the update, so the properties the query matched are
     * the ones changed; the inner transformation takes the same monitor again.
     */
    @Override
    public final synchronized void setSessionProperties(
            Query<SessionProperties> parsedQuery,
            Map<String, String> overwriteProperties,
            List<String> removeProperties) {
        final SessionProperties sessionProperties = theSessionProperties;
        if (parsedQuery.matches(sessionProperties, QUERY_OPTIONS)) {
            setSessionProperties(overwriteProperties, removeProperties);
        }
    }

    @MultiplexerOnly
    @Override
    public final void onSelection(String scope, InternalTopicSelector selector, TopicSelection.Type selectionType) {
        // Each selection change is passed to the replication strategy with this session's id and
        // token.
        context.getSessionReplicationStrategy().onSelection(
            getSessionId(),
            getSessionToken(),
            scope,
            selector,
            selectionType);
    }

    @MultiplexerOnly
    @Override
    public final void onRemoveSelectionFromAllScopes(InternalTopicSelector selector) {
        context.getSessionReplicationStrategy().onRemoveSelectionFromAllScopes(
            sessionId,
            getSessionToken(),
            selector);
    }

    /**
     * Swaps the snapshot under the monitor. If the session is already CLOSED, the index entry a
     * transformation may have just registered is removed again and no change is reported.
     * Otherwise change is detected by identity, so a transformation that returns the instance it
     * was given reports no change.
     */
    private synchronized boolean transformSessionProperties(
            Function<SessionProperties, SessionProperties> transformation) {
        final SessionProperties previous = theSessionProperties;
        theSessionProperties = transformation.apply(previous);
        if (getState() == State.CLOSED) {
            deregisterFromSessionIndex();
            return false;
        } else {
            return previous != theSessionProperties;
        }
    }

    private SessionProperties registerSessionProperties(Map<String, String> sessionProperties) {
        final Map<String, String> propertyMap;

        // Remote server sessions are indexed with $ClientType set to OTHER, on a copy so the
        // caller's map is left as it was.
        if (isRemoteServerClient()) {
            propertyMap = new HashMap<>(sessionProperties);
            propertyMap.put("$ClientType", ClientType.OTHER.toString());
        } else {
            propertyMap = sessionProperties;
        }

        return context.getSessionIndex().update(this, propertyMap);
    }

    /**
     * Synchronized so removal cannot interleave with a property swap in
     * transformSessionProperties.
     */
    private synchronized void deregisterFromSessionIndex() {
        context.getSessionIndex().remove(this);
    }

    @Override
    public final boolean isRemoteServerClient() {
        return getConnectionType().isRemoteServer();
    }

    @Override
    public final boolean isFanoutClient() {
        return getConnectionType().isFanOut();
    }

    @Override
    public final void changeRoles(Set<String> rolesToRemove, Set<String> rolesToAdd) {
        // Uses a non-short-circuit OR so both the removal and the addition always run. With roles
        // {A, B}, removing {B} and adding {B} makes both report true, so a new snapshot is
        // registered and subscriptions are evaluated again even though the role set ends up the
        // same.
        boolean sessionPropertiesChanged =  transformSessionProperties(
                old -> {
                    final Set<String> oldRoles = this.getAssignedRoles();
                    final Set<String> newRoles = new HashSet<>(oldRoles);
                    boolean modified = newRoles.removeAll(rolesToRemove) | newRoles.addAll(rolesToAdd);
                    if (!modified) {
                        return old;
                    }

                    this.assignedRoles = ImmutableSet.from(newRoles);

                    final Map<String, String> newProperties = new HashMap<>(old.getAllProperties());
                    newProperties.put("$Roles", PropertyUtils.setToString(newRoles));

                    return newSessionProperties(
                            context.getSessionEventNotifier()::onSessionUpdate,
                            Collections.singletonMap("$Roles", old.getProperty("$Roles")),
                            newProperties);
                });
        if (sessionPropertiesChanged) {
            multiplexerClient.reevaluateSubscriptions(this);
        }
    }

    @Override
    public final synchronized SessionMetrics getSessionMetrics() {
        return metrics;
    }

    /**
     * Swaps the metrics under the monitor, passes the new object to the multiplexer client and
     * returns the one it replaced.
     */
    @Override
    public final synchronized SessionMetrics setSessionMetrics(SessionMetrics sessionMetrics) {
        SessionMetrics replaced = this.metrics;
        this.metrics = sessionMetrics;
        multiplexerClient.setSessionMetrics(sessionMetrics);
        return replaced;
    }

    @Override
    public void setRemoteTopicRemovalState(Topic topic, boolean satisfied) {
        multiplexerClient.setRemoteTopicRemovalState(topic, satisfied);
    }

    @Override
    public long getServerInstance() {
        return context.getServerInstance();
    }

    protected CurrentPrincipal.RestoreAuthentication withSessionSecurityContext() {
        // Every caller uses the result in try-with-resources, so its close runs when the block
        // ends, however the block exits.
        return SessionLogContext.withAuthenticatedPrincipalAndSessionLogContext(this);
    }

    protected final void unregisterAndSendAbort(Message message) {
        multiplexerClient.unregisterAndSendAbort(message);
    }

    @Override
    public final String toString() {
        // Produces the connection display name, session id and state, then '@' and the $ClientIP
        // property, then the channel when one is set.
        final StringBuilder sb = new StringBuilder(160); // $NON-NLS-1$
        sb
            .append(getConnectionType().getDisplayName())
            .append(' ')
            .append(getSessionId())
            .append(' ')
            .append(getState());
        sb.append('@').append(getRemoteAddress());
        final MessageChannel mc = getMessageChannel();
        if (mc != null) {
            sb
                .append(' ')
                .append(mc);
        }
        return sb.toString();
    }

    @SuppressWarnings("PMD.ExcessiveMethodLength")
    @Override
    public Map<String, Object> getJournableContext() {
        // Formatted from the current properties snapshot by the client context.
        return context.formatJournableProperties(theSessionProperties);
    }
}
