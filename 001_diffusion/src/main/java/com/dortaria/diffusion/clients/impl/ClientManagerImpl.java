package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.client.features.control.clients.ClientControl.CloseReason;
import com.dortaria.diffusion.client.session.SessionId;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.jcip.annotations.ThreadSafe;

/** Keeps the sessions of this server from their first connection until they close. */
@ThreadSafe
public final class ClientManagerImpl implements LifecycleNotification {
    private final Map<String, ClientPackageInterface> clients = new ConcurrentHashMap<>();
    private final List<Consumer<ClientPackageInterface>> connectionListeners = new CopyOnWriteArrayList<>();

    /** @return the session, or null */
    public ClientPackageInterface getClient(SessionId sessionId) {
        return sessionId == null ? null : clients.get(sessionId.toString());
    }

    /** Adds a listener, told of each session that connects or reconnects. */
    public void addConnectionListener(Consumer<ClientPackageInterface> listener) {
        connectionListeners.add(listener);
    }

    /** @return the number of sessions */
    public int getClientCount() {
        return clients.size();
    }

    @Override
    public void notifyConnected(ClientPackageInterface client) {
        clients.put(client.getClientID(), client);
        connectionListeners.forEach(l -> l.accept(client));
    }

    @Override
    public void notifyDisconnected(ClientPackageInterface client) {
        // The session is kept until it closes.
    }

    @Override
    public void notifyClosed(ClientPackageInterface client, CloseReason reason) {
        clients.remove(client.getClientID(), client);
    }
}
