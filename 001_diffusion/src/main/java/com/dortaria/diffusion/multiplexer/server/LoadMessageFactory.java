package com.dortaria.diffusion.multiplexer.server;

import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicLoadMessage;

/**
 * Makes the message that loads a topic's value for subscribers.
 */
@FunctionalInterface
public interface LoadMessageFactory {

    /** @return the message for subscribers using the protocol */
    TopicLoadMessage create(ProtocolVersion protocol);
}
