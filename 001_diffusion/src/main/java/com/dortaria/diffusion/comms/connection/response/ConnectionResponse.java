package com.dortaria.diffusion.comms.connection.response;

import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import net.jcip.annotations.Immutable;

/** The server's answer to a connection or reconnection request. */
@Immutable
public final class ConnectionResponse {
    private final ResponseCode responseCode;
    private final ProtocolVersion protocolVersion;
    private final InternalSessionId sessionId;
    private final SessionToken sessionToken;
    private final long systemPingPeriod;
    private final int value;

    private ConnectionResponse(ResponseCode responseCode, ProtocolVersion protocolVersion,
        InternalSessionId sessionId, SessionToken sessionToken, long systemPingPeriod, int value) {
        this.responseCode = responseCode;
        this.protocolVersion = protocolVersion;
        this.sessionId = sessionId;
        this.sessionToken = sessionToken;
        this.systemPingPeriod = systemPingPeriod;
        this.value = value;
    }

    /** @return a response that carries a code alone */
    public static ConnectionResponse createResponse(ProtocolVersion protocolVersion, ResponseCode code) {
        return new ConnectionResponse(code, protocolVersion, null, null, 0L, 0);
    }

    /** @return the response to a new connection; the value is the maximum message size */
    public static ConnectionResponse createConnectionResponse(ProtocolVersion protocolVersion,
        InternalSessionId sessionId, SessionToken token, long systemPingPeriod, int maximumMessageSize) {
        return new ConnectionResponse(
            ResponseCode.OK, protocolVersion, sessionId, token, systemPingPeriod, maximumMessageSize);
    }

    /** @return the response to a reconnection; the value is the sequence the client must send next */
    public static ConnectionResponse createReconnectionResponse(ResponseCode code, ProtocolVersion protocolVersion,
        InternalSessionId sessionId, SessionToken token, long systemPingPeriod, int requiredClientSequence) {
        return new ConnectionResponse(code, protocolVersion, sessionId, token, systemPingPeriod, requiredClientSequence);
    }

    /**
     * @return the response as bytes: protocol byte, code ordinal byte and, for a session, the UTF-8 session id
     *     (short length first), the token (short length first), the ping period (long) and the value (int)
     */
    public ByteBuffer toBytes() {
        final byte[] id = sessionId == null ? new byte[0] : sessionId.toString().getBytes(StandardCharsets.UTF_8);
        final byte[] token = sessionToken == null ? new byte[0] : sessionToken.toBytes();
        final ByteBuffer buffer = ByteBuffer.allocate(2 + (sessionId == null ? 0 : 16 + id.length + token.length));
        buffer.put(protocolVersion.asByte()).put((byte) responseCode.ordinal());
        if (sessionId != null) {
            buffer.putShort((short) id.length).put(id).putShort((short) token.length).put(token)
                .putLong(systemPingPeriod).putInt(value);
        }
        buffer.flip();
        return buffer;
    }
}
