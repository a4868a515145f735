package com.dortaria.diffusion.clients.properties.listeners;

import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.command.sender.OneWayServiceLocator;
import com.dortaria.diffusion.conversation.ConversationId;

/** Creates the senders for one protocol version. */
@FunctionalInterface
public interface SessionEventSenderFactory {
    /** @return a sender to the listener's conversation */
    SessionEventSender create(ConversationId cid, InternalClient listener, OneWayServiceLocator locator);
}
