package com.dortaria.diffusion.multiplexer.server.subscription;

import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.io.bytes.IBytes;

/**
 * A message that loads a topic's value for subscribers.
 */
public class TopicLoadMessage {

    private final ProtocolVersion protocol;
    private final IBytes value;

    /**
     * @param protocol the protocol of the subscribers
     * @param value the value
     */
    public TopicLoadMessage(ProtocolVersion protocol, IBytes value) {
        this.protocol = protocol;
        this.value = value;
    }

    /** @return the value */
    public IBytes getValue() {
        return value;
    }
}
