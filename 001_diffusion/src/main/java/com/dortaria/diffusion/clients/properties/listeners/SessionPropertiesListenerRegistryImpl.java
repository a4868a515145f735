/*
 * Keeps at most one listener per listening session, with the property names it wants and its
 * sender. There is no filter: every event goes to every listener. The conversation id given to
 * register is not stored.
 */
package com.dortaria.diffusion.clients.properties.listeners;

import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEvent;
import com.dortaria.diffusion.command.receiver.CommandService.ServiceCallback;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdImpl;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.ThreadSafe;

/** Keeps the listeners in memory. */
@ThreadSafe
public final class SessionPropertiesListenerRegistryImpl implements SessionPropertiesListenerRegistry {
    private final Map<InternalSessionId, Listener> listeners = new ConcurrentHashMap<>();

    @Override
    public void register(InternalSessionId listener, ConversationId cid, Set<String> requiredProperties,
        SessionEventSender sender, ServiceCallback<Void> callback) {
        // A second registration by the same session replaces its earlier listener.
        listeners.put(listener, new Listener(requiredProperties, sender));
        // The callback is answered at once, with null, once the listener is stored.
        callback.respond(null);
    }

    @Override
    public void deregister(InternalSessionId listener) {
        listeners.remove(listener);
    }

    @Override
    public void notifyListeners(SessionPropertiesEvent.Type type, SessionProperties properties) {
        final InternalSessionId sessionId = SessionIdImpl.parseString(properties.getProperty("$SessionId"));
        if (type == SessionPropertiesEvent.Type.CLOSED) {
            // The closing session's own listener is removed first, so it is not sent its own close
            // event.
            listeners.remove(sessionId);
        }
        // A null set of required properties makes getProperties return every property.
        listeners.values().forEach(
            listener -> listener.sender().send(type, sessionId, properties.getProperties(listener.requiredProperties())));
    }

    private record Listener(Set<String> requiredProperties, SessionEventSender sender) {
    }
}
