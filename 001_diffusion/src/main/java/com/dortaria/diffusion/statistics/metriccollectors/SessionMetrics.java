package com.dortaria.diffusion.statistics.metriccollectors;

/** Counts the messages and bytes of sessions. */
public interface SessionMetrics {
    /** Counts received messages and bytes. */
    void updateInboundMessages(int messageCount, int billedMessageCount, int bytes);

    /** Counts sent messages and bytes. */
    void updateOutboundMessages(long messageCount, long billedMessageCount, int bytes);
}
