package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.ParseMessageException;
import com.dortaria.diffusion.message.ServiceMessage;

import java.util.function.Consumer;

/** Handles the service requests and responses a session receives. */
@FunctionalInterface
public interface ServiceMessageHandler {
    /** Handles a message from the client; replies go to {@code sender}. */
    void handleServiceMessage(ClientPackageInterface client, Consumer<Message> sender, ServiceMessage message)
        throws ParseMessageException;
}
