package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.client.session.impl.SessionLockAcquisition;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.request.ReconnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;
import com.dortaria.diffusion.comms.connection.server.InboundHandshake;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.messagechannel.MessageChannelFactory;
import com.dortaria.diffusion.messagechannel.ServerSessionMessageChannelListener;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetrics;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

/** A session as the connection, security and replication code of the server sees it. */
public interface ClientPackageInterface extends InternalClient {
    /** Adds a selector whose topic notifications go to the conversation. */
    void addTopicNotificationSelection(ConversationId cid, InternalTopicSelector selector);

    /** Removes a topic notification selector. */
    void removeTopicNotificationSelection(ConversationId cid, InternalTopicSelector selector);

    /** Removes every topic notification selector of the conversation. */
    void removeTopicNotificationListener(ConversationId cid);

    /** @return the session's multiplexer client */
    PackageServerMultiplexerClient getMultiplexerClient();

    /** Answers the connection request; the session becomes CONNECTED and the channel carries its messages. */
    void completeConnection(ProtocolVersion negotiatedProtocol, InboundHandshake handshake,
        MessageChannelFactory<? super ServerSessionMessageChannelListener> channelFactory);

    /** @return OK if the session may reconnect, otherwise the error to answer */
    ResponseCode startReconnection();

    /** Answers a reconnection request, after {@link #startReconnection()} or for a session failing over. */
    void completeReconnection(String remoteIPAddress, ReconnectionRequest reconnectionRequest,
        InboundHandshake handshake, MessageChannelFactory<? super ServerSessionMessageChannelListener> channelFactory,
        ClientInfo oldClientInfo);

    /** @return the session id as a string */
    String getClientID();

    /** Replaces the session token. @return the previous token */
    SessionToken replaceSessionToken(SessionToken newToken);

    /** @return the session token */
    SessionToken getSessionToken();

    /** @return the connection type */
    InternalConnectionType getConnectionType();

    /** @return whether the session is connected */
    boolean isConnected();

    /** @return whether the session awaits its client's reconnection */
    boolean isAwaitingReconnection();

    /** @return the client's IP address */
    String getRemoteAddress();

    /** @return the name of the connector */
    String getConnectorName();

    /** @return whether the session may change to the principal */
    CompletableFuture<Boolean> reauthenticate(String principal, Credentials credentials,
        Map<String, String> proposedProperties);

    /** Takes the principal, roles and properties of a successful authentication. */
    void changeIdentity(Map<String, String> authenticationResult);

    /** @return the message channel, or null */
    MessageChannel getMessageChannel();

    /** @return the permissions a caller needs to modify this session: none for the session itself */
    ImmutableEnumSet<GlobalPermission> canModifySession();

    /** @return how long in milliseconds the session is kept for its client to reconnect */
    long getReconnectPeriod();

    /** Sets the queue notification thresholds. */
    void setQueueNotificationThresholds(int lower, int upper);

    /** @return whether the queue conflates */
    boolean isConflating();

    /** Holds messages back from the client. */
    void pause();

    /** Lets messages go to the client again. */
    void unpause();

    /** Pings the client, or closes the session if the last ping is unanswered. */
    void checkConnection();

    /** @return the topic selector parser */
    ServerTopicSelectorParser getSelectorParser();

    /** @return the session's service wiring */
    ServiceWiring getServiceWiring();

    /** @return the session's collaborators */
    ClientContext getClientContext();

    /** Journals the release of a session lock. */
    void journalSessionLockReleased(SessionLockAcquisition sessionLockAcquisition);

    /** @return a snapshot of the session */
    ClientInfo toClientInfo();

    /** @return whether a fan-out server made the session */
    boolean isFanoutClient();

    /** @return the metrics counting the session's messages */
    SessionMetrics getSessionMetrics();

    /** Replaces the metrics. @return the previous metrics */
    SessionMetrics setSessionMetrics(SessionMetrics sessionMetrics);

    /** @return the instance of this server */
    long getServerInstance();

    /** @return the session's details to journal */
    Map<String, Object> getJournableContext();
}
