/*
 * Holds session-event listeners keyed by the listening session and its conversation, each with its
 * parsed filter, requested property names and a sender made for its protocol version. Registration
 * parses the filter first and answers the callback with either the parser errors or an empty list.
 * Each notification tests every listener's filter against the session's snapshot and sends only
 * the requested properties.
 */
package com.dortaria.diffusion.clients.properties.listeners;

import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.command.commands.control.client.SessionEventListenerRegistrationRequest;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEvent;
import com.dortaria.diffusion.command.receiver.CommandService.ServiceCallback;
import com.dortaria.diffusion.command.sender.OneWayServiceLocator;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.dsl.ParserException;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdImpl;
import com.dortaria.diffusion.types.ErrorReportList;
import com.dortaria.diffusion.utils.tuple.Pair;

import com.googlecode.cqengine.query.Query;
import com.googlecode.cqengine.query.option.QueryOptions;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.ThreadSafe;

/** Keeps the listeners of this server in memory. */
@ThreadSafe
public class SessionEventServicesImpl implements SessionEventServices {
    private final SessionIndex sessionIndex;
    private final SessionEventSenderFactories senderFactories;
    private final OneWayServiceLocator serviceLocator;
    /**
     * One listener per session-and-conversation pair; registering again with the same pair
     * replaces the earlier listener.
     */
    private final Map<Pair<InternalSessionId, ConversationId>, Listener> listeners = new ConcurrentHashMap<>();

    /** Constructor. */
    public SessionEventServicesImpl(
        SessionIndex sessionIndex, SessionEventSenderFactories senderFactories, OneWayServiceLocator serviceLocator) {
        this.sessionIndex = sessionIndex;
        this.senderFactories = senderFactories;
        this.serviceLocator = serviceLocator;
    }

    @Override
    public void registerListener(InternalClient listener, SessionEventListenerRegistrationRequest request,
        ServiceCallback<ErrorReportList> callback) {
        final Query<SessionProperties> query;
        try {
            // A null filter leaves the query null, which notifyListeners treats as matching every
            // session.
            query = request.getFilter() == null ? null : sessionIndex.parseQuery(request.getFilter());
        }
        catch (ParserException e) {
            // On a parse error nothing is registered and the errors go back through the callback.
            callback.respond(new ErrorReportList(e.getErrors()));
            return;
        }
        final ConversationId cid = request.getConversationId();
        // The sender is built once here, for the listener's protocol version, and reused for every
        // event.
        listeners.put(Pair.of(listener.getSessionId(), cid), new Listener(query, request.getRequestedProperties(),
            senderFactories.getFactory(listener.getProtocolVersion()).create(cid, listener, serviceLocator)));
        callback.respond(new ErrorReportList(Collections.emptyList()));
    }

    @Override
    public void deregisterListener(InternalSessionId listener, ConversationId cid) {
        listeners.remove(Pair.of(listener, cid));
    }

    @Override
    public void notifyListeners(SessionPropertiesEvent.Type type, SessionProperties properties) {
        // The event's session id comes from the snapshot's $SessionId property.
        final InternalSessionId sessionId = SessionIdImpl.parseString(properties.getProperty("$SessionId"));
        if (type == SessionPropertiesEvent.Type.CLOSED) {
            // When a session closes, every listener it registered itself is dropped before
            // sending, so it is not sent its own close event.
            listeners.keySet().removeIf(key -> key.getFirst().equals(sessionId));
        }
        for (Listener listener : listeners.values()) {
            // A null requestedProperties makes getProperties return every property of the session.
            if (listener.query() == null || listener.query().matches(properties, new QueryOptions())) {
                listener.sender().send(type, sessionId, properties.getProperties(listener.requestedProperties()));
            }
        }
    }

    private record Listener(Query<SessionProperties> query, Set<String> requestedProperties, SessionEventSender sender) {
    }
}
