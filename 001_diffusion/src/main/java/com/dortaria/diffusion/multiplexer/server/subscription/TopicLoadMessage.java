package com.dortaria.diffusion.multiplexer.server.subscription;

import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.io.bytes.IBytes;

/**
 * A message that loads a topic's value for subscribers.
 */
public class TopicLoadMessage {

    private final IBytes value;

    /**
     * @param protocol the protocol of the subscribers; not kept, as the message is the same for every protocol
     * @param value the value
     */
    public TopicLoadMessage(ProtocolVersion protocol, IBytes value) {
        this.value = value;
    }

    /** @return the value */
    public IBytes getValue() {
        return value;
    }
}
