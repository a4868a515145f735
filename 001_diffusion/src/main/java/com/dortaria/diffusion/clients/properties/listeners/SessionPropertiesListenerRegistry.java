package com.dortaria.diffusion.clients.properties.listeners;

import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEvent;
import com.dortaria.diffusion.command.receiver.CommandService.ServiceCallback;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.Set;

/** The session-properties listeners, one at most for each listening session; each hears of every session. */
public interface SessionPropertiesListenerRegistry {
    /** Registers (or replaces) the listener of a session and answers the callback. */
    void register(InternalSessionId listener, ConversationId cid, Set<String> requiredProperties,
        SessionEventSender sender, ServiceCallback<Void> callback);

    /** Removes the listener of a session. */
    void deregister(InternalSessionId listener);

    /** Tells every listener of an event of a session; a closed session's own listeners go. */
    void notifyListeners(SessionPropertiesEvent.Type type, SessionProperties properties);
}
