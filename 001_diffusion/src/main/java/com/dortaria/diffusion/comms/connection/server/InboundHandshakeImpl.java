/*
 * Completes the handshake future with the server's response. A refusal also hands the response
 * bytes to the transport's writer, while an acceptance returns them for the caller to send first.
 */
package com.dortaria.diffusion.comms.connection.server;

import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.message.MessageChannel;

import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/** A handshake whose refusals the transport writes through a consumer of response bytes. */
public final class InboundHandshakeImpl extends CompletableFuture<ConnectionResponse> implements InboundHandshake {
    private final int requestBytes;
    private final Consumer<ByteBuffer> refusalWriter;

    /** Constructor. */
    public InboundHandshakeImpl(int requestBytes, Consumer<ByteBuffer> refusalWriter) {
        this.requestBytes = requestBytes;
        this.refusalWriter = refusalWriter;
    }

    @Override
    public void respond(ConnectionResponse response) {
        // complete returns false once the handshake has already finished, so only the first
        // response is ever written.
        if (complete(response)) {
            refusalWriter.accept(response.toBytes());
        }
    }

    @Override
    public ByteBuffer complete(ConnectionResponse response, MessageChannel channel, int maximumQueueSize) {
        // Completes the future but leaves sending the bytes to the caller.
        complete(response);
        return response.toBytes();
    }

    @Override
    public int getRequestBytes() {
        return requestBytes;
    }
}
