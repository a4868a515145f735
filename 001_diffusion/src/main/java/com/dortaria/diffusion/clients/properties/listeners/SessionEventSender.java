package com.dortaria.diffusion.clients.properties.listeners;

import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEvent;

import java.util.Map;

/** Sends session events to one listener. */
@FunctionalInterface
public interface SessionEventSender {
    /** Sends an event of a session with the properties the listener asked for. */
    void send(SessionPropertiesEvent.Type type, SessionId sessionId, Map<String, String> properties);
}
