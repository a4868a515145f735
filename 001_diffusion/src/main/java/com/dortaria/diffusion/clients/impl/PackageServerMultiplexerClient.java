package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotifierFactory;
import com.dortaria.diffusion.comms.http.HTTPMessageChannel;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.io.nio.NonBlockingWritableNetworkChannel;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.messagequeue.OutboundQueueConfiguration;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetrics;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.selections.InternalTopicSelection;
import com.dortaria.diffusion.topics.selections.ScopedTopicSelections;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/** A session's side of the multiplexer: its selections, its outbound queue and its message channel. */
public interface PackageServerMultiplexerClient {
    /** Adds a selector whose topic notifications go to the conversation. */
    void addTopicNotificationSelection(ConversationId cid, InternalTopicSelector selector);

    /** Removes a topic notification selector. */
    void removeTopicNotificationSelection(ConversationId cid, InternalTopicSelector selector);

    /** Removes every topic notification selector of the conversation. */
    void removeTopicNotificationListener(ConversationId cid);

    /** Adds a selector to a scope, which {@code missingTopics} is told of; {@code onSelected} runs once it is added. */
    void addSelection(InternalTopicSelector selector, String scope, MissingTopicNotifierFactory missingTopics,
        Runnable onSelected);

    /** Removes a selector from a scope. */
    void removeSelection(InternalTopicSelector selector, String scope, Topics.UnsubscribeReason reason);

    /** Removes a selector from every scope. */
    void removeSelectionFromAllScopes(InternalTopicSelector selector, Topics.UnsubscribeReason reason);

    /** Adds selections recovered from another server. */
    void recoverSelections(ScopedTopicSelections selections);

    /** @return the selections of each scope */
    CompletableFuture<Map<String, List<InternalTopicSelection>>> getTopicSelections();

    /** Evaluates the subscriptions again after the session changed. */
    void reevaluateSubscriptions(ServerMultiplexerClientCallbacks client);

    /** @return the sequence of the oldest sent message that can still be resent */
    int getAvailableSequence();

    /** Queues again the sent messages after the client's last received sequence. */
    void onReconnectedRecoverMessages(int lastServerSequence);

    /** Starts using the channel: it sends the response, then the queued messages. */
    void completeConnection(MessageChannel channel, ByteBuffer handshakeResponse);

    /** Lets the queue grow to the depth while the client is away. */
    void extendQueue(int depth);

    /** Closes the channel and leaves the multiplexer, then runs {@code onClosed}. */
    void closeMessageChannelAndUnregister(Runnable onClosed);

    /** Sends the message as the last one, then closes the channel and leaves the multiplexer. */
    void unregisterAndSendAbort(Message message);

    /** Runs an event with the multiplexer's state. */
    void enqueueEvent(Consumer<MultiplexerState> event);

    /** Queues a message to the client. */
    void sendMessage(Message message);

    /** Counts messages the channel wrote. */
    void messageSendComplete(MessageChannelListener.SendResult result, int messageCount, int billedMessageCount,
        int bytesWritten);

    /** @return the queue configuration */
    OutboundQueueConfiguration getConfiguration();

    /** Replaces the queue configuration. */
    void reconfigure(OutboundQueueConfiguration configuration);

    /** Holds messages back from the channel. */
    void setMessageChannelBusy();

    /** Lets messages go to the channel again. */
    void setMessageChanelReadyToSend();

    /** Answers the HTTP poll with queued messages. */
    void setLastPollRequest(HTTPMessageChannel channel, NonBlockingWritableNetworkChannel networkChannel,
        InternalHTTPRequest request);

    /** Replaces the metrics that count the session's messages. */
    void setSessionMetrics(SessionMetrics metrics);

    /** Records whether the session satisfies a remote topic removal condition. */
    void setRemoteTopicRemovalState(Topic topic, boolean satisfied);
}
