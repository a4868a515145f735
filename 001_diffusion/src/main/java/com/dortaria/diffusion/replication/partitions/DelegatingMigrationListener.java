package com.dortaria.diffusion.replication.partitions;

import com.hazelcast.partition.MigrationListener;
import com.hazelcast.partition.MigrationState;
import com.hazelcast.partition.ReplicaMigrationEvent;

import java.util.function.Consumer;

import net.jcip.annotations.ThreadSafe;

/**
 * The migration listener given to Hazelcast before the member starts. It passes each event to
 * the listener set later, and drops events until one is set.
 */
@ThreadSafe
public final class DelegatingMigrationListener implements MigrationListener {

    private volatile MigrationListener theListener;

    /**
     * @param listener the listener to pass events to
     */
    public void setListener(MigrationListener listener) {
        theListener = listener;
    }

    @Override
    public void migrationStarted(MigrationState state) {
        pass(listener -> listener.migrationStarted(state));
    }

    @Override
    public void migrationFinished(MigrationState state) {
        pass(listener -> listener.migrationFinished(state));
    }

    @Override
    public void replicaMigrationCompleted(ReplicaMigrationEvent event) {
        pass(listener -> listener.replicaMigrationCompleted(event));
    }

    @Override
    public void replicaMigrationFailed(ReplicaMigrationEvent event) {
        pass(listener -> listener.replicaMigrationFailed(event));
    }

    private void pass(Consumer<MigrationListener> event) {
        final MigrationListener listener = theListener;
        if (listener != null) {
            event.accept(listener);
        }
    }
}
