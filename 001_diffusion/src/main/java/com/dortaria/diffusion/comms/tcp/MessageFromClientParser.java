package com.dortaria.diffusion.comms.tcp;

import com.dortaria.diffusion.command.serialisers.AllSerialisers;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.message.AbortNotificationMessage;
import com.dortaria.diffusion.message.CloseRequestMessage;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.ServiceMessage;
import com.dortaria.diffusion.message.TopicMessage;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicLoadMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * The message from client parser: it reads and writes the frames that carry messages after the handshake, in
 * either direction. A frame is its length (int) and its payload; a payload is a kind byte and: for SERVICE the
 * service id (int), the conversation id (long, {@link Long#MIN_VALUE} for none) and the body as
 * {@link AllSerialisers} writes it; for TOPIC the message type (byte), the UTF path, whether a value follows
 * (boolean) and the value's bytes; nothing for CLOSE_REQUEST and ABORT.
 */
@Immutable
public final class MessageFromClientParser {
    /** A service request or response. */
    public static final byte SERVICE = 3;
    /** The client asks to close its session. */
    public static final byte CLOSE_REQUEST = 4;
    /** A topic message. */
    public static final byte TOPIC = 5;
    /** The server closed the session. */
    public static final byte ABORT = 6;
    /** A primary server's first frame to a secondary acceptor, naming it (UTF); the secondary then connects. */
    public static final byte REVERSE = 7;

    private static final long NO_CONVERSATION = Long.MIN_VALUE;

    private final AllSerialisers serialisers;

    /** Constructor. */
    public MessageFromClientParser(AllSerialisers serialisers) {
        this.serialisers = serialisers;
    }

    /** @return the message that the payload of a frame holds */
    public Message parse(byte[] payload) throws IOException {
        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        final byte kind = in.readByte();
        if (kind == SERVICE) {
            final int serviceId = in.readInt();
            final long cid = in.readLong();
            return new ServiceMessage(serviceId, cid == NO_CONVERSATION ? null : new ConversationId(cid),
                serialisers.read(payload, 13, payload.length - 13));
        }
        else if (kind == TOPIC) {
            final TopicMessage.Type type = TopicMessage.Type.values()[in.readByte()];
            final String path = in.readUTF();
            return new TopicMessage(type, path,
                in.readBoolean() ? new TopicLoadMessage(null, IBytes.toIBytes(in.readAllBytes())) : null);
        }
        else if (kind == CLOSE_REQUEST) {
            return CloseRequestMessage.INSTANCE;
        }
        else if (kind == ABORT) {
            return AbortNotificationMessage.INSTANCE;
        }
        throw new IOException("Unknown message kind " + kind);
    }

    /** @return the frame of the message */
    public byte[] format(Message message) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0);
        if (message instanceof ServiceMessage) {
            final ServiceMessage service = (ServiceMessage) message;
            out.writeByte(SERVICE);
            out.writeInt(service.getServiceId());
            out.writeLong(service.getConversationId() == null ? NO_CONVERSATION
                : service.getConversationId().getValue());
            out.write(serialisers.write(service.getBody()));
        }
        else if (message instanceof TopicMessage) {
            final TopicMessage topic = (TopicMessage) message;
            out.writeByte(TOPIC);
            out.writeByte(topic.getType().ordinal());
            out.writeUTF(topic.getPath());
            out.writeBoolean(topic.getValue() != null);
            if (topic.getValue() != null) {
                out.write(topic.getValue().getValue().toByteArray());
            }
        }
        else {
            out.writeByte(message == CloseRequestMessage.INSTANCE ? CLOSE_REQUEST : ABORT);
        }
        final byte[] frame = bytes.toByteArray();
        ByteBuffer.wrap(frame).putInt(0, frame.length - 4);
        return frame;
    }

    /** @return the frame of the payload */
    public static byte[] frame(ByteBuffer payload) {
        final ByteBuffer frame = ByteBuffer.allocate(4 + payload.remaining());
        frame.putInt(payload.remaining()).put(payload);
        return frame.array();
    }

    /** @return the payload of the next frame; an EOFException at the end of the input */
    public static byte[] readFrame(DataInputStream in, int maximumSize) throws IOException {
        final int length = in.readInt();
        if (length < 1 || length > maximumSize) {
            throw new IOException("Frame of " + length + " bytes");
        }
        final byte[] payload = new byte[length];
        in.readFully(payload);
        return payload;
    }
}
