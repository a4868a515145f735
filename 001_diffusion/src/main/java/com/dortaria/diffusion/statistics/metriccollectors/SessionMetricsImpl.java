package com.dortaria.diffusion.statistics.metriccollectors;

import java.util.concurrent.atomic.LongAdder;

import net.jcip.annotations.ThreadSafe;

/** The server-wide session counters. */
@ThreadSafe
public final class SessionMetricsImpl implements SessionMetrics {
    private final LongAdder inboundMessages = new LongAdder();
    private final LongAdder inboundBytes = new LongAdder();
    private final LongAdder outboundMessages = new LongAdder();
    private final LongAdder outboundBytes = new LongAdder();

    @Override
    public void updateInboundMessages(int messageCount, int billedMessageCount, int bytes) {
        inboundMessages.add(messageCount);
        inboundBytes.add(bytes);
    }

    @Override
    public void updateOutboundMessages(long messageCount, long billedMessageCount, int bytes) {
        outboundMessages.add(messageCount);
        outboundBytes.add(bytes);
    }

    @Override
    public String toString() {
        return "in " + inboundMessages + " messages/" + inboundBytes + " bytes, out " + outboundMessages + " messages/"
            + outboundBytes + " bytes";
    }
}
