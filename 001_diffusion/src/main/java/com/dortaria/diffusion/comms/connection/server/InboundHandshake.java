package com.dortaria.diffusion.comms.connection.server;

import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.message.MessageChannel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletionStage;

/** A connection request being answered; it completes with the response, or fails if the transport fails first. */
public interface InboundHandshake extends CompletionStage<ConnectionResponse> {
    /** Refuses the request with the response. */
    void respond(ConnectionResponse response);

    /**
     * Accepts the request: the channel will carry the session's messages.
     *
     * @return the response bytes for the channel to send first
     */
    ByteBuffer complete(ConnectionResponse response, MessageChannel channel, int maximumQueueSize) throws IOException;

    /** @return the size of the request in bytes */
    int getRequestBytes();
}
