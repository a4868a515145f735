package com.dortaria.diffusion.usage.manager;

import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.usage.snapshot.CollectedUsageSnapshot;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;

import net.jcip.annotations.Immutable;

/**
 * Hands a provider's usage snapshot to the usage collector manager. It checks no permission: a collector's
 * authentication store admits its providers alone, and a server that collects no usage drops the snapshot.
 */
@Immutable
public final class UsageSnapshotService implements CommandService<UsageSnapshot, Void, Object> {
    private final UsageCollectorManager theManager;

    /** @param manager the usage collector manager */
    public UsageSnapshotService(UsageCollectorManager manager) {
        theManager = manager;
    }

    @Override
    public void onRequest(Object session, UsageSnapshot snapshot, ServiceCallback<Void> callback) {
        callback.bind(theManager.collect(new CollectedUsageSnapshot(snapshot)));
    }
}
