package com.dortaria.diffusion.message;

/** Hears what a message channel receives and when it closes. */
public interface MessageChannelListener {
    /** A message arrived. */
    void messageReceived(Message message);

    /** The channel closed. */
    void messageChannelClosed(MessageChannelClosedReason reason, Throwable cause);

    /** The outcome of writing messages. */
    enum SendResult {
        /** Every message was written. */
        COMPLETE,
        /** Some messages remain to be written. */
        INCOMPLETE
    }
}
