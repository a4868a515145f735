/*
 * Tracks one session's topic selectors by scope and by conversation, and numbers, queues and
 * writes its outbound messages. Each selection change updates the maps under this object's lock,
 * then asks the multiplexer to evaluate subscriptions and tells the session, both outside the
 * lock. Messages pass from sendMessage into the queue; flush then writes them to the channel and
 * keeps the newest in the sent buffer. Nothing is written until completeConnection supplies a
 * channel, nor while the channel is marked busy. On reconnection, sent messages the client lacks
 * return to the front of the queue.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.topics.TopicSelection;
import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotifierFactory;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.http.HTTPMessageChannel;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.io.nio.NonBlockingWritableNetworkChannel;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.messagequeue.ConflatingMessageQueueFactory;
import com.dortaria.diffusion.messagequeue.OutboundQueueConfiguration;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.multiplexer.server.MultiplexerClient;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexerStateImpl;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetrics;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.selections.InternalTopicSelection;
import com.dortaria.diffusion.topics.selections.ScopedTopicSelections;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * A session's selections and its outbound queue. Messages are numbered from 1 as they are queued; the last
 * {@code recoveryBufferSize} sent messages are kept so that a reconnecting client can receive those it missed.
 * The multiplexer is told whenever the selections change, and subscribes the session accordingly. While the
 * channel is busy (its client away) messages stay queued; while the configuration asks for conflation, a newer
 * value replaces its topic's queued one, which keeps its number.
 */
@ThreadSafe
final class ServerMultiplexerClient implements PackageServerMultiplexerClient, MultiplexerState, MultiplexerClient {
    private final ServerMultiplexerClientCallbacks client;
    /**
     * Asked to evaluate subscriptions after every selection change, and to remove this client when
     * the channel closes.
     */
    private final ServerMultiplexerStateImpl multiplexer;
    private final ProtocolVersion protocol;
    /**
     * The largest size of the sent buffer: with 2, writing messages 1, 2 and 3 leaves 2 and 3;
     * with 0 nothing is kept.
     */
    private final int recoveryBufferSize;
    /**
     * Told when a message is dropped because the queue is full.
     */
    private final ClientMessageQueueCallbacks queueCallbacks;
    /**
     * Given the queued messages in order and a new one, a non-negative result is taken as the
     * index of the queued message to replace.
     */
    private final ConflatingMessageQueueFactory conflation;
    @GuardedBy("this")
    private final Map<String, Set<InternalTopicSelector>> selections = new LinkedHashMap<>();
    @GuardedBy("this")
    private final Map<ConversationId, Set<InternalTopicSelector>> notificationSelections = new HashMap<>();
    @GuardedBy("this")
    private final LinkedList<Numbered> queue = new LinkedList<>();
    @GuardedBy("this")
    private final Deque<Numbered> sent = new ArrayDeque<>();
    @GuardedBy("this")
    private int nextSequence = 1;
    @GuardedBy("this")
    private MessageChannel channel;
    @GuardedBy("this")
    private boolean busy;
    /**
     * Replaced whole rather than changed, and read afresh on each send, so a new limit or
     * conflation setting applies to later messages only.
     */
    private volatile OutboundQueueConfiguration configuration;
    private volatile SessionMetrics metrics;

    ServerMultiplexerClient(ServerMultiplexerClientCallbacks client, ConnectorConfig connectorConfig,
        OutboundQueueConfiguration configuration, int recoveryBufferSize, ClientMessageQueueCallbacks queueCallbacks,
        SessionMetrics metrics, ServerMultiplexerStateImpl multiplexer, ProtocolVersion protocol,
        ConflatingMessageQueueFactory conflation) {
        this.client = client;
        this.conflation = conflation;
        this.multiplexer = multiplexer;
        this.protocol = protocol;
        this.configuration = configuration;
        this.recoveryBufferSize = recoveryBufferSize;
        this.queueCallbacks = queueCallbacks;
        this.metrics = metrics;
    }

    @Override
    public synchronized void addTopicNotificationSelection(ConversationId cid, InternalTopicSelector selector) {
        notificationSelections.computeIfAbsent(cid, k -> new LinkedHashSet<>()).add(selector);
    }

    @Override
    public synchronized void removeTopicNotificationSelection(ConversationId cid, InternalTopicSelector selector) {
        final Set<InternalTopicSelector> set = notificationSelections.get(cid);
        if (set != null) {
            set.remove(selector);
        }
    }

    @Override
    public synchronized void removeTopicNotificationListener(ConversationId cid) {
        notificationSelections.remove(cid);
    }

    @Override
    public void addSelection(InternalTopicSelector selector, String scope, MissingTopicNotifierFactory missingTopics,
        Runnable onSelected) {
        synchronized (this) {
            selections.computeIfAbsent(scope, k -> new LinkedHashSet<>()).add(selector);
        }
        multiplexer.evaluateSubscriptions(this);
        missingTopics.selected(client.getSessionId(), selector);
        client.onSelection(scope, selector, TopicSelection.Type.SELECT);
        onSelected.run();
    }

    @Override
    public void removeSelection(InternalTopicSelector selector, String scope, Topics.UnsubscribeReason reason) {
        synchronized (this) {
            final Set<InternalTopicSelector> set = selections.get(scope);
            // An unknown scope or absent selector returns without evaluating subscriptions or
            // telling the session.
            if (set == null || !set.remove(selector)) {
                return;
            }
            if (set.isEmpty()) {
                selections.remove(scope);
            }
        }
        multiplexer.evaluateSubscriptions(this);
        client.onSelection(scope, selector, TopicSelection.Type.DESELECT);
    }

    @Override
    public void removeSelectionFromAllScopes(InternalTopicSelector selector, Topics.UnsubscribeReason reason) {
        synchronized (this) {
            // The session is told even if the selector was in no scope.
            selections.values().forEach(set -> set.remove(selector));
            selections.values().removeIf(Set::isEmpty);
        }
        multiplexer.evaluateSubscriptions(this);
        client.onRemoveSelectionFromAllScopes(selector);
    }

    @Override
    public void recoverSelections(ScopedTopicSelections recovered) {
        synchronized (this) {
            // Entries apply in order, so SELECT then DESELECT of one selector in a scope leaves it
            // out; the empty sets computeIfAbsent creates are dropped below.
            recovered.getSelections().forEach((scope, list) -> list.forEach(selection -> {
                final Set<InternalTopicSelector> set = selections.computeIfAbsent(scope, k -> new LinkedHashSet<>());
                if (selection.getSelectionType() == TopicSelection.Type.SELECT) {
                    set.add(selection.getSelector());
                }
                else {
                    set.remove(selection.getSelector());
                }
            }));
            selections.values().removeIf(Set::isEmpty);
        }
        // Recovered selections trigger evaluation only; no session callback or notifier is told of
        // them.
        multiplexer.evaluateSubscriptions(this);
    }

    @Override
    public AuthenticatedPrincipal getSession() {
        // The session's callbacks object is itself the principal whose reads are checked.
        return client;
    }

    @Override
    public ProtocolVersion getProtocol() {
        return protocol;
    }

    @Override
    public synchronized boolean selects(String path) {
        return selections.values().stream().anyMatch(set -> set.stream().anyMatch(s -> s.selects(path)));
    }

    @Override
    public synchronized CompletableFuture<Map<String, List<InternalTopicSelection>>> getTopicSelections() {
        // A snapshot built under the lock, each selector reported as a SELECT, in an already
        // completed future.
        final Map<String, List<InternalTopicSelection>> result = new LinkedHashMap<>();
        selections.forEach((scope, set) -> {
            final List<InternalTopicSelection> list = new ArrayList<>();
            set.forEach(selector -> list.add(new InternalTopicSelection(selector, TopicSelection.Type.SELECT)));
            result.put(scope, list);
        });
        return CompletableFuture.completedFuture(result);
    }

    @Override
    public void reevaluateSubscriptions(ServerMultiplexerClientCallbacks changed) {
        // The session's roles may have changed what it may read.
        multiplexer.evaluateSubscriptions(this);
    }

    @Override
    public synchronized int getAvailableSequence() {
        // The head of the sent buffer if any, else the queue's head, else the next number: sent 5
        // and 6 with 7 queued gives 5; nothing sent or queued with nextSequence 8 gives 8.
        final Numbered oldest = sent.isEmpty() ? queue.peekFirst() : sent.peekFirst();
        return oldest == null ? nextSequence : oldest.sequence();
    }

    @Override
    public synchronized void onReconnectedRecoverMessages(int lastServerSequence) {
        // Walking newest first while adding each at the front leaves the queue ascending: with
        // sent 3, 4, 5 and last 3, 5 then 4 move and 3 stays. They are written at the next flush.
        final Iterator<Numbered> newestFirst = sent.descendingIterator();
        while (newestFirst.hasNext()) {
            final Numbered message = newestFirst.next();
            if (message.sequence() > lastServerSequence) {
                queue.addFirst(message);
                newestFirst.remove();
            }
        }
    }

    @Override
    public synchronized void completeConnection(MessageChannel newChannel, ByteBuffer handshakeResponse) {
        // Set before opening and flushing, so the handshake response is written before the queued
        // messages.
        channel = newChannel;
        newChannel.open(handshakeResponse);
        flush();
    }

    @Override
    public void extendQueue(int depth) {
        final OutboundQueueConfiguration current = configuration;
        // The limit only grows: 100 with depth 50 stays 100; with depth 500 it becomes 500.
        configuration = current.withMaximumQueueSize(Math.max(current.getMaximumQueueSize(), depth));
    }

    @Override
    public void closeMessageChannelAndUnregister(Runnable onClosed) {
        final MessageChannel closing;
        synchronized (this) {
            // Once cleared, no later flush can write to the closing channel; queued messages are
            // discarded, the sent buffer is kept.
            closing = channel;
            channel = null;
            queue.clear();
        }
        // The multiplexer removal and onClosed happen even when there was no channel.
        if (closing != null) {
            closing.removeListener();
            closing.requestLocalClose();
        }
        multiplexer.remove(this);
        onClosed.run();
    }

    @Override
    public void unregisterAndSendAbort(Message message) {
        synchronized (this) {
            if (channel != null) {
                // Written directly, bypassing the queue, the sent buffer and the busy flag.
                channel.send(message);
            }
        }
        closeMessageChannelAndUnregister(() -> { });
    }

    @Override
    public void enqueueEvent(Consumer<MultiplexerState> event) {
        // Runs on the caller's thread, with this client as the state.
        event.accept(this);
    }

    @Override
    public void sendMessage(Message message) {
        synchronized (this) {
            // With queued #7 and #8 and a result of 0, #7 now carries the new message,
            // nextSequence is unchanged and nothing is flushed.
            final int replaced = configuration.isConflationEnabled() ?
                conflation.replaced(queue.stream().map(Numbered::message).toList(), message) : -1;
            if (replaced >= 0) {
                queue.set(replaced, new Numbered(queue.get(replaced).sequence(), message));
                return;
            }
            // Only queued messages count: with a limit of 2 and two queued, the message is dropped
            // unnumbered and the callback runs outside the lock.
            if (queue.size() < configuration.getMaximumQueueSize()) {
                queue.addLast(new Numbered(nextSequence++, message));
                flush();
                return;
            }
        }
        queueCallbacks.queueLimitReached();
    }

    @GuardedBy("this")
    private void flush() {
        // Stops at the first of no channel, busy, or an empty queue.
        while (channel != null && !busy && !queue.isEmpty()) {
            final Numbered message = queue.pollFirst();
            channel.send(message.message());
            sent.addLast(message);
            // Trims from the oldest end.
            if (sent.size() > recoveryBufferSize) {
                sent.pollFirst();
            }
        }
    }

    @Override
    public void messageSendComplete(MessageChannelListener.SendResult result, int messageCount,
        int billedMessageCount, int bytesWritten) {
        // The counts go to whichever metrics were most recently set.
        metrics.updateOutboundMessages(messageCount, billedMessageCount, bytesWritten);
    }

    @Override
    public OutboundQueueConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public void reconfigure(OutboundQueueConfiguration newConfiguration) {
        // Already queued messages are not trimmed to a smaller limit.
        configuration = newConfiguration;
    }

    @Override
    public synchronized void setMessageChannelBusy() {
        // Stops flushing until setMessageChanelReadyToSend clears it and flushes.
        busy = true;
    }

    @Override
    public synchronized void setMessageChanelReadyToSend() {
        busy = false;
        flush();
    }

    @Override
    public void setLastPollRequest(HTTPMessageChannel httpChannel, NonBlockingWritableNetworkChannel networkChannel,
        InternalHTTPRequest request) {
        // Every call throws.
        throw new UnsupportedOperationException("HTTP polling is not carried by this multiplexer client");
    }

    @Override
    public void setSessionMetrics(SessionMetrics newMetrics) {
        metrics = newMetrics;
    }

    @Override
    public void setRemoteTopicRemovalState(Topic topic, boolean satisfied) {
        // Remote topic removal is decided by the topic tree, which this client does not feed.
    }

    /**
     * The number stays with its message through queue, sent buffer and recovery.
     */
    private record Numbered(int sequence, Message message) {
    }
}
