package com.dortaria.diffusion.usage.persistence;

import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;

import java.util.concurrent.CompletableFuture;

/**
 * Where an instance's usage snapshots go.
 */
public interface UsageFileSystem {

    /** @param instanceIdentifier identifies this instance; set it before {@link #start()} */
    void setInstanceIdentifier(String instanceIdentifier);

    /** @param instanceStartTime when this instance started, in milliseconds since the epoch */
    void setInstanceStartTime(long instanceStartTime);

    /** Starts taking snapshots. */
    void start();

    /** Stops taking snapshots. */
    void stop();

    /**
     * @param snapshot the snapshot to write
     * @return completes when the snapshot has been written, or fails
     */
    CompletableFuture<Void> write(UsageSnapshot snapshot);
}
