/*
 * Maps each session lifecycle callback to a SessionPropertiesEvent type and passes the new
 * snapshot to both listener groups. The oldValues, kept and reason arguments are not passed on, so
 * listeners see only the event type and the current properties. A close also releases the
 * session's control points.
 */
package com.dortaria.diffusion.clients.properties.notifiers;

import com.dortaria.diffusion.client.features.control.clients.ClientControl.CloseReason;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.clients.properties.listeners.SessionEventServices;
import com.dortaria.diffusion.clients.properties.listeners.SessionPropertiesListenerRegistry;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEvent.Type;
import com.dortaria.diffusion.server.control.services.SessionsToControlPoints;
import com.dortaria.diffusion.session.impl.SessionIdImpl;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Passes session events to the session-properties and session-event listeners; a closed session's control
 * points are freed.
 */
@Immutable
public final class SessionEventNotifiersImpl implements SessionEventNotifier {
    private final SessionPropertiesListenerRegistry propertiesListeners;
    private final SessionEventServices eventListeners;
    private final SessionsToControlPoints controls;

    /** Constructor. */
    public SessionEventNotifiersImpl(SessionPropertiesListenerRegistry propertiesListeners,
        SessionEventServices eventListeners, SessionsToControlPoints controls) {
        this.propertiesListeners = propertiesListeners;
        this.eventListeners = eventListeners;
        this.controls = controls;
    }

    /**
     * The properties listeners are told before the session-event listeners.
     */
    private void notify(Type type, SessionProperties properties) {
        propertiesListeners.notifyListeners(type, properties);
        eventListeners.notifyListeners(type, properties);
    }

    @Override
    public void onSessionOpen(SessionProperties properties) {
        notify(Type.OPENED, properties);
    }

    @Override
    public void onSessionUpdate(Map<String, String> oldValues, SessionProperties properties) {
        notify(Type.UPDATED, properties);
    }

    @Override
    public void onSessionReconnect(Map<String, String> oldValues, SessionProperties properties) {
        notify(Type.RECONNECTED, properties);
    }

    @Override
    public void onSessionFailover(Map<String, String> oldValues, SessionProperties properties) {
        notify(Type.FAILED_OVER, properties);
    }

    @Override
    public void onSessionDisconnect(SessionProperties properties, boolean kept) {
        // A disconnect is reported as DISCONNECTED whether or not the session is kept for
        // reconnection.
        notify(Type.DISCONNECTED, properties);
    }

    @Override
    public void onSessionClose(CloseReason reason, SessionProperties properties) {
        // The control points are released before either listener group is told, keyed by the
        // session id parsed from $SessionId.
        controls.sessionClosed(SessionIdImpl.parseString(properties.getProperty("$SessionId")));
        notify(Type.CLOSED, properties);
    }
}
