package com.dortaria.diffusion.clients.properties.listeners;

import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.command.commands.control.client.SessionEventListenerRegistrationRequest;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEvent;
import com.dortaria.diffusion.command.receiver.CommandService.ServiceCallback;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.types.ErrorReportList;

/** The session-event listeners: each hears of the sessions matching its filter. */
public interface SessionEventServices {
    /** Registers a listener; the callback gets the filter's parser errors (empty when registered). */
    void registerListener(InternalClient listener, SessionEventListenerRegistrationRequest request,
        ServiceCallback<ErrorReportList> callback);

    /** Removes a listener. */
    void deregisterListener(InternalSessionId listener, ConversationId cid);

    /** Tells every listener whose filter matches of an event of a session; a closed session's own listeners go. */
    void notifyListeners(SessionPropertiesEvent.Type type, SessionProperties properties);
}
