/*
 * Adapts a transport, given as a byte writer, a message writer and a close action, to a message
 * channel. The transport hands inbound messages to receive, and sends go to the message writer.
 * The first close sets a flag that silences both directions, and the listener may be detached at
 * any time.
 */
package com.dortaria.diffusion.messagechannel;

import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.message.MessageChannelListener;

import java.nio.ByteBuffer;
import java.util.function.Consumer;

import net.jcip.annotations.ThreadSafe;

/** A message channel over a transport given as writers of bytes and messages and a closer. */
@ThreadSafe
public final class MessageChannelImpl implements MessageChannel {
    private final Consumer<ByteBuffer> bytesOut;
    private final Consumer<Message> messagesOut;
    private final Runnable closeTransport;
    private volatile MessageChannelListener listener;
    private volatile boolean closed;

    /** Constructor. */
    public MessageChannelImpl(MessageChannelListener listener, Consumer<ByteBuffer> bytesOut,
        Consumer<Message> messagesOut, Runnable closeTransport) {
        this.listener = listener;
        this.bytesOut = bytesOut;
        this.messagesOut = messagesOut;
        this.closeTransport = closeTransport;
    }

    /** The transport received a message. */
    public void receive(Message message) {
        // Read once into a local, so a removeListener between the null check and the call cannot
        // leave a null to call.
        final MessageChannelListener l = listener;
        if (l != null && !closed) {
            l.messageReceived(message);
        }
    }

    @Override
    public void open(ByteBuffer handshakeResponse) {
        bytesOut.accept(handshakeResponse);
    }

    @Override
    public void send(Message message) {
        // After close, sends are dropped silently rather than failing.
        if (!closed) {
            messagesOut.accept(message);
        }
    }

    @Override
    public void removeListener() {
        listener = null;
    }

    @Override
    public void requestLocalClose() {
        onCloseCompleted(MessageChannelClosedReason.LOCAL_CLOSE_REQUESTED);
    }

    /**
     * Synchronized with the flag so only the first close, local or reported by the transport,
     * closes the transport and notifies; a later CONNECTION_LOST after a local close is ignored.
     */
    @Override
    public synchronized void onCloseCompleted(MessageChannelClosedReason reason) {
        if (closed) {
            return;
        }
        // Set before closing the transport, so a re-entrant call from the close action returns
        // early and concurrent sends and receives are dropped.
        closed = true;
        closeTransport.run();
        final MessageChannelListener l = listener;
        if (l != null) {
            l.messageChannelClosed(reason, null);
        }
    }
}
