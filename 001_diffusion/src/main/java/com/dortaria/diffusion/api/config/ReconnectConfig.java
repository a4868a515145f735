package com.dortaria.diffusion.api.config;

import net.jcip.annotations.Immutable;

/** How a connector keeps sessions whose clients disconnect. */
@Immutable
public final class ReconnectConfig {
    private final int maximumQueueDepth;
    private final long keepAlive;
    private final int recoveryBufferSize;

    /** Constructor. */
    public ReconnectConfig(int maximumQueueDepth, long keepAlive, int recoveryBufferSize) {
        this.maximumQueueDepth = maximumQueueDepth;
        this.keepAlive = keepAlive;
        this.recoveryBufferSize = recoveryBufferSize;
    }

    /** @return the queue depth of a disconnected session */
    public int getMaximumQueueDepth() {
        return maximumQueueDepth;
    }

    /** @return the longest time in milliseconds that a disconnected session is kept */
    public long getKeepAlive() {
        return keepAlive;
    }

    /** @return how many sent messages are kept for resending on reconnection */
    public int getRecoveryBufferSize() {
        return recoveryBufferSize;
    }
}
