package com.dortaria.diffusion.messagequeue;

import net.jcip.annotations.Immutable;

/** How a session's outbound queue behaves. */
@Immutable
public final class OutboundQueueConfiguration {
    private final int maximumQueueSize;
    private final int lowerThreshold;
    private final int upperThreshold;
    private final boolean conflation;

    /** Constructor; thresholds are percentages of the maximum size at which the client is told of the queue. */
    public OutboundQueueConfiguration(int maximumQueueSize, int lowerThreshold, int upperThreshold, boolean conflation) {
        this.maximumQueueSize = maximumQueueSize;
        this.lowerThreshold = lowerThreshold;
        this.upperThreshold = upperThreshold;
        this.conflation = conflation;
    }

    /** @return the largest number of messages the queue holds */
    public int getMaximumQueueSize() {
        return maximumQueueSize;
    }

    /** @return whether the queue conflates */
    public boolean isConflationEnabled() {
        return conflation;
    }

    /** @return this configuration with other notification thresholds */
    public OutboundQueueConfiguration withThresholds(int lower, int upper) {
        return new OutboundQueueConfiguration(maximumQueueSize, lower, upper, conflation);
    }

    /** @return this configuration with conflation switched */
    public OutboundQueueConfiguration withConflation(boolean conflate) {
        return new OutboundQueueConfiguration(maximumQueueSize, lowerThreshold, upperThreshold, conflate);
    }

    /** @return this configuration with another maximum size */
    public OutboundQueueConfiguration withMaximumQueueSize(int size) {
        return new OutboundQueueConfiguration(size, lowerThreshold, upperThreshold, conflation);
    }
}
