package com.dortaria.diffusion.clients.properties.notifiers;

import com.dortaria.diffusion.client.features.control.clients.ClientControl.CloseReason;
import com.dortaria.diffusion.clients.properties.SessionProperties;

import java.util.Map;

/** Hears of the events of the sessions this server holds. */
public interface SessionEventNotifier {
    /** A session opened. */
    void onSessionOpen(SessionProperties properties);

    /** A session's properties changed; {@code oldValues} holds the previous values. */
    void onSessionUpdate(Map<String, String> oldValues, SessionProperties properties);

    /** A session's client reconnected. */
    void onSessionReconnect(Map<String, String> oldValues, SessionProperties properties);

    /** A session failed over to this server. */
    void onSessionFailover(Map<String, String> oldValues, SessionProperties properties);

    /** A session's client disconnected; {@code kept} tells whether the session awaits reconnection. */
    void onSessionDisconnect(SessionProperties properties, boolean kept);

    /** A session closed. */
    void onSessionClose(CloseReason reason, SessionProperties properties);
}
