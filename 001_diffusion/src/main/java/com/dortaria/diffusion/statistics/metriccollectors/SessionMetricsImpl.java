/*
 * Counts session messages and bytes in four LongAdders. When built with a parent, each update is
 * also passed on to that parent, so a collector's counts also appear in the server-wide totals.
 * metrics exposes the four sums as live LongMetric views keyed by name, and toString prints the
 * same sums.
 */
package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.statistics.LongMetric;

import java.util.Map;
import java.util.concurrent.atomic.LongAdder;

import net.jcip.annotations.ThreadSafe;

/** The server-wide session counters, or a collector's, which also count in the server-wide ones. */
@ThreadSafe
public final class SessionMetricsImpl implements SessionMetrics {
    private final LongAdder inboundMessages = new LongAdder();
    private final LongAdder inboundBytes = new LongAdder();
    private final LongAdder outboundMessages = new LongAdder();
    private final LongAdder outboundBytes = new LongAdder();
    /**
     * Null for the server-wide counters, which ends the chain of forwarded updates.
     */
    private final SessionMetrics theParent;

    /** The server-wide counters. */
    public SessionMetricsImpl() {
        this(null);
    }

    /** A collector's counters, which also count in the parent. */
    SessionMetricsImpl(SessionMetrics parent) {
        theParent = parent;
    }

    @Override
    public void updateInboundMessages(int messageCount, int billedMessageCount, int bytes) {
        // billedMessageCount is not counted here; it is only passed on to the parent.
        inboundMessages.add(messageCount);
        inboundBytes.add(bytes);
        if (theParent != null) {
            theParent.updateInboundMessages(messageCount, billedMessageCount, bytes);
        }
    }

    @Override
    public void updateOutboundMessages(long messageCount, long billedMessageCount, int bytes) {
        // Unlike the inbound path, the counts arrive as long, so they are added without widening.
        outboundMessages.add(messageCount);
        outboundBytes.add(bytes);
        if (theParent != null) {
            theParent.updateOutboundMessages(messageCount, billedMessageCount, bytes);
        }
    }

    /** @return the counters by metric name, with the number of sessions */
    public Map<String, LongMetric> metrics(LongMetric sessions) {
        // The method references read each adder's sum whenever the metric is read, so the map
        // stays current without being rebuilt. Map.of throws NullPointerException on a null value,
        // so sessions must not be null.
        return Map.of("sessions", sessions, "inbound_messages", inboundMessages::sum, "inbound_bytes",
            inboundBytes::sum, "outbound_messages", outboundMessages::sum, "outbound_bytes", outboundBytes::sum);
    }

    @Override
    public String toString() {
        return "in " + inboundMessages + " messages/" + inboundBytes + " bytes, out " + outboundMessages + " messages/"
            + outboundBytes + " bytes";
    }
}
