package com.dortaria.diffusion.usage.manager;

import com.dortaria.diffusion.usage.snapshot.CollectedUsageSnapshot;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * The usage collector manager of a server that collects no usage: it drops what it is given.
 */
@Immutable
public final class NullUsageCollectorManagerImpl implements UsageCollectorManager {

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public CompletableFuture<Void> collect(CollectedUsageSnapshot snapshot) {
        return CompletableFuture.completedFuture(null);
    }
}
