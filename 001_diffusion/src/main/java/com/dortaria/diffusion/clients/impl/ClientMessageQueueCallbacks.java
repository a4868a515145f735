package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.client.features.control.clients.ClientControl.CloseReason;

/** What a session's outbound queue tells the session. */
public final class ClientMessageQueueCallbacks {
    private final ClientImpl client;

    ClientMessageQueueCallbacks(ClientImpl client) {
        this.client = client;
    }

    /** The queue is full: the session closes. */
    public void queueLimitReached() {
        client.awaitReconnectionOrClose(CloseReason.MESSAGE_QUEUE_LIMIT_REACHED, null);
    }
}
