package com.dortaria.diffusion.messagechannel;

import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.NonBlockingWritableNetworkChannel;
import com.dortaria.diffusion.message.MessageChannelListener;

/** A server session as the listener of its message channel. */
public interface ServerSessionMessageChannelListener extends MessageChannelListener {
    /** An HTTP connection reached the end of its input. */
    void httpReadEOF(NetworkChannel channel);

    /** An HTTP poll request arrived; responses go back on the channel. */
    void setLastPollRequest(NonBlockingWritableNetworkChannel channel, InternalHTTPRequest request);

    /** Counts messages and bytes received. */
    void updateInboundStatistics(int messageCount, int billedMessageCount, int bytesReceived);

    /** Counts bytes sent. */
    void updateOutboundStatistics(int bytesSent);

    /** @return the key that keeps the session's inbound work on one thread */
    Object inboundThreadAffinityKey();
}
