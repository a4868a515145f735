package com.dortaria.diffusion.usage.snapshot;

import net.jcip.annotations.Immutable;

/**
 * A usage snapshot that a collector has received.
 */
@Immutable
public final class CollectedUsageSnapshot {

    private final UsageSnapshot theSnapshot;

    /**
     * @param snapshot the snapshot received
     */
    public CollectedUsageSnapshot(UsageSnapshot snapshot) {
        theSnapshot = snapshot;
    }

    /** @return the snapshot received */
    public UsageSnapshot getCollectedUsageSnapshot() {
        return theSnapshot;
    }
}
