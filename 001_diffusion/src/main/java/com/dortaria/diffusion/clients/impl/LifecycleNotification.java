package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.client.features.control.clients.ClientControl.CloseReason;

/** Hears when sessions connect, disconnect and close. */
public interface LifecycleNotification {
    /** A session connected or reconnected. */
    void notifyConnected(ClientPackageInterface client);

    /** A session's client disconnected. */
    void notifyDisconnected(ClientPackageInterface client);

    /** A session closed. */
    void notifyClosed(ClientPackageInterface client, CloseReason reason);
}
