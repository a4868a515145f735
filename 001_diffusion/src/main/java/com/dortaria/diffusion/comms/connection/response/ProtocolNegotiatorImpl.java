package com.dortaria.diffusion.comms.connection.response;

import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.request.ReconnectionRequest;
import com.dortaria.diffusion.comms.tcp.MessageFromClientParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * The protocol negotiator: it reads and writes a client's first frame, a CONNECT (kind 1: protocol byte, the
 * reconnect period the client proposes (long), the UTF principal and password, the number of session properties
 * (int) and each property's UTF name and value) or a RECONNECT (kind 2: protocol byte, the UTF session id, the
 * token (short length first), the client's last server sequence and its oldest available sequence (ints)), and
 * reads the server's {@link ConnectionResponse}.
 */
@Immutable
public final class ProtocolNegotiatorImpl {
    private static final byte CONNECT = 1;
    private static final byte RECONNECT = 2;

    /** A client's first frame. */
    public sealed interface Request permits Connect, Reconnect {
        /** @return the protocol the client speaks */
        ProtocolVersion protocol();
    }

    /** A request for a new session; an empty principal asks for an anonymous one. */
    public record Connect(ProtocolVersion protocol, long reconnectPeriod, String principal, String password,
        Map<String, String> properties) implements Request {
    }

    /** A request to reconnect to a session. */
    public record Reconnect(String sessionId, SessionToken token, ReconnectionRequest request) implements Request {
        @Override
        public ProtocolVersion protocol() {
            return request.getProtocolVersion();
        }
    }

    /** The server's answer; the session fields are null and 0 for a response that carries a code alone. */
    public record Response(ResponseCode code, String sessionId, SessionToken token, long pingPeriod, int value) {
    }

    /** @return the request that the payload of a client's first frame holds */
    public Request parse(byte[] payload) throws IOException {
        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        final byte kind = in.readByte();
        final ProtocolVersion protocol = protocol(in.readByte());
        if (kind == CONNECT) {
            final long reconnectPeriod = in.readLong();
            final String principal = in.readUTF();
            final String password = in.readUTF();
            final Map<String, String> properties = new LinkedHashMap<>();
            for (int i = in.readInt(); i > 0; i--) {
                properties.put(in.readUTF(), in.readUTF());
            }
            return new Connect(protocol, reconnectPeriod, principal, password, properties);
        }
        else if (kind == RECONNECT) {
            final String sessionId = in.readUTF();
            final byte[] token = new byte[in.readShort()];
            in.readFully(token);
            return new Reconnect(sessionId, new SessionToken(token),
                new ReconnectionRequest(protocol, in.readInt(), in.readInt()));
        }
        throw new IOException("Unknown connection request " + kind);
    }

    private static ProtocolVersion protocol(byte version) throws IOException {
        return Arrays.stream(ProtocolVersion.values()).filter(v -> v.asByte() == version).findFirst()
            .orElseThrow(() -> new IOException("Unknown protocol " + version));
    }

    /** @return the frame of the request */
    public byte[] format(Request request) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        if (request instanceof Connect) {
            final Connect connect = (Connect) request;
            out.writeByte(CONNECT);
            out.writeByte(connect.protocol().asByte());
            out.writeLong(connect.reconnectPeriod());
            out.writeUTF(connect.principal());
            out.writeUTF(connect.password());
            out.writeInt(connect.properties().size());
            for (Map.Entry<String, String> property : connect.properties().entrySet()) {
                out.writeUTF(property.getKey());
                out.writeUTF(property.getValue());
            }
        }
        else {
            final Reconnect reconnect = (Reconnect) request;
            final byte[] token = reconnect.token().toBytes();
            out.writeByte(RECONNECT);
            out.writeByte(reconnect.protocol().asByte());
            out.writeUTF(reconnect.sessionId());
            out.writeShort(token.length);
            out.write(token);
            out.writeInt(reconnect.request().lastServerSequence());
            out.writeInt(reconnect.request().availableClientSequence());
        }
        return MessageFromClientParser.frame(ByteBuffer.wrap(bytes.toByteArray()));
    }

    /** @return the response that the server's first frame holds, as {@link ConnectionResponse} wrote it */
    public Response parseResponse(byte[] payload) {
        final ByteBuffer in = ByteBuffer.wrap(payload);
        in.get();
        final ResponseCode code = ResponseCode.values()[in.get()];
        if (!in.hasRemaining()) {
            return new Response(code, null, null, 0L, 0);
        }
        final byte[] id = new byte[in.getShort()];
        in.get(id);
        final byte[] token = new byte[in.getShort()];
        in.get(token);
        return new Response(code, new String(id, StandardCharsets.UTF_8), new SessionToken(token),
            in.getLong(), in.getInt());
    }
}
