package com.dortaria.diffusion.message;

import java.nio.ByteBuffer;

/** Carries a session's messages over one connection. */
public interface MessageChannel {
    /** Sends the handshake response, then carries messages. */
    void open(ByteBuffer handshakeResponse);

    /** Sends a message to the client. */
    void send(Message message);

    /** Stops telling the listener of messages and closure. */
    void removeListener();

    /** Asks the channel to close from the server's side. */
    void requestLocalClose();

    /** The connection has closed for the reason; tells the listener. */
    void onCloseCompleted(MessageChannelClosedReason reason);
}
