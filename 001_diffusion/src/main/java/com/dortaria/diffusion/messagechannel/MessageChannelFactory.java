package com.dortaria.diffusion.messagechannel;

import com.dortaria.diffusion.clients.impl.PackageServerMultiplexerClient;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.message.MessageChannel;

/**
 * Creates the message channel of a connection.
 *
 * @param <L> the type of listener the channel tells of messages
 */
@FunctionalInterface
public interface MessageChannelFactory<L> {
    /** @return a channel for the session's multiplexer client, telling the listener */
    MessageChannel create(ConnectionInfo connectionInfo, PackageServerMultiplexerClient multiplexerClient,
        L listener, int maximumMessageSize);
}
