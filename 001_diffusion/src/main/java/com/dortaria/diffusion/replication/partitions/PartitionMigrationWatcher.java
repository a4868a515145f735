/*
 * Tracks in a bit set which partitions the local member has been seen to own as primary. Each time
 * a partition changes from unowned to owned, it asks the PartitionClaimer to claim it. Ownership
 * is checked by a periodic scan of every partition, by migration listener callbacks, and after a
 * split-brain MERGED lifecycle event. After a merge the set is cleared first, so every partition
 * still owned locally is claimed again. start subscribes the generation listener to claims
 * published by peers, installs the migration listener and schedules the scan, and stop cancels
 * only the scan.
 */
package com.dortaria.diffusion.replication.partitions;

import com.hazelcast.cluster.Cluster;
import com.hazelcast.cluster.Member;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.LifecycleEvent;
import com.hazelcast.partition.MigrationListener;
import com.hazelcast.partition.MigrationState;
import com.hazelcast.partition.PartitionService;
import com.hazelcast.partition.ReplicaMigrationEvent;
import com.hazelcast.topic.ITopic;
import com.dortaria.diffusion.replication.topic.partitions.PartitionGeneration;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.repackaged.picocontainer.Startable;

import java.util.BitSet;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Report partitions ownership and notify partition owner observers.
 */
@ThreadSafe
public final class PartitionMigrationWatcher implements Startable {
    /**
     * Shared with PartitionClaimerImpl, which publishes claimed generations on this topic.
     */
    static final String GENERATION_TOPIC = "df.hz.newgeneration";

    /**
     * A system property in milliseconds, defaulting to one minute. It is the delay between the end
     * of one scan and the start of the next.
     */
    private static final long MONITOR_PERIOD = Long.getLong("partition.monitor.period.millis", 60_000L);

    private static final Logger LOG = LoggerFactory.getLogger(PartitionMigrationWatcher.class);

    /**
     * Set of partitions we consider the local member to be an owner of.
     */
    @GuardedBy("this")
    private final BitSet ownedPartitions;

    private final PartitionService partitionService;

    private final PartitionOwnershipListener generationListener;

    private final ITopic<PartitionGeneration> generationTopic;

    private final PartitionClaimer partitionClaimer;

    private final DelegatingMigrationListener delegatingMigrationListener;

    private final ScheduledExecutorService threadPool;

    private final Cluster cluster;

    @GuardedBy("this")
    private Future<?> process;

    /**
     * Constructor.
     *
     * @param hazelcast                   The Hazelcast instance that manages partitions.
     * @param generationListener          Notifies of new partition generations.
     * @param partitionClaimer            Claims partitions for the local member.
     * @param delegatingMigrationListener The delegating migration listener
     * @param threadPools                 The thread pool configuration
     */
    public PartitionMigrationWatcher(
        HazelcastInstance hazelcast,
        PartitionOwnershipListener generationListener,
        PartitionClaimer partitionClaimer,
        DelegatingMigrationListener delegatingMigrationListener,
        CommonThreadPools threadPools) {

        partitionService = hazelcast.getPartitionService();
        this.generationListener = generationListener;
        this.generationTopic = hazelcast.getTopic(GENERATION_TOPIC);
        this.partitionClaimer = partitionClaimer;
        this.delegatingMigrationListener = delegatingMigrationListener;
        this.cluster = hazelcast.getCluster();
        // Indexed by partition id and sized from the partition count.
        this.ownedPartitions = new BitSet(partitionService.getPartitions().size());
        this.threadPool = threadPools.getBackgroundThreadPool();

        hazelcast.getLifecycleService().addLifecycleListener(
                lifecycleEvent -> {
                    if (lifecycleEvent.getState() == LifecycleEvent.LifecycleState.MERGED) {
                        // check partition ownership after a merge event
                        synchronized (this) {
                            // Clearing the set makes the next check claim every partition the
                            // local member owns, even ones it had already claimed. Example: with
                            // partition 3 owned, its bit is cleared, then set again by the check
                            // and claimed.
                            ownedPartitions.clear();
                        }

                        // Called outside the synchronized block, but checkPartitionOwners takes
                        // the same lock itself.
                        checkPartitionOwners();
                    }
                });
    }

    @Override
    public synchronized void start() {
        generationTopic.addMessageListener(m -> generationListener.onPartitionClaimedByPeer(m.getMessageObject()));
        delegatingMigrationListener.setListener(new MigrationListenerImpl());
        // The first scan runs immediately on start, so partitions owned before any migration event
        // are claimed.
        process = threadPool.scheduleWithFixedDelay(this::checkPartitionOwners, 0, MONITOR_PERIOD, TimeUnit.MILLISECONDS);
    }

    @Override
    public synchronized void stop() {
        if (process != null) {
            // Passing false lets a scan already running finish; the listeners added in start stay
            // registered.
            process.cancel(false);
        }
    }

    private synchronized void checkPartitionOwners() {
        partitionService.getPartitions().forEach(partition -> onNewOwner(partition.getOwner(), partition.getPartitionId()));
    }

    /**
     * When a new owner has been discovered for a partition, have it claim the partition.
     */
    private synchronized void onNewOwner(Member newOwner, int pid) {
        LOG.trace("onNewOwner " + pid + " " + newOwner);

        if (cluster.getLocalMember().equals(newOwner)) {
            // Only the change from unowned to owned triggers a claim, so repeated scans of the
            // same partition do nothing.
            if (!ownedPartitions.get(pid)) {
                ownedPartitions.set(pid);
                partitionClaimer.claimPartition(pid);
            }
        }
        else {
            // Clearing the bit when another member owns the partition means a later return
            // triggers a fresh claim. Example: partition 7 moves away and then back, and is
            // claimed again.
            ownedPartitions.clear(pid);
        }
    }

    private final class MigrationListenerImpl implements MigrationListener {
        @Override
        public void migrationStarted(MigrationState migrationState) {
            LOG.trace("Partition migration started: {}", migrationState);
        }

        @Override
        public void migrationFinished(MigrationState migrationState) {
            LOG.trace("Partition migration completed: {}", migrationState);
            // The events of a migration reach only the members listening at the time: a member
            // that joined while it ran claims what it now owns here.
            checkPartitionOwners();
        }

        @Override
        public void replicaMigrationCompleted(ReplicaMigrationEvent replicaMigrationEvent) {
            LOG.trace("Partition migration completed: {}", replicaMigrationEvent);
            // check whether local node is a new owner
            if (replicaMigrationEvent.getReplicaIndex() == 0) {
                PartitionMigrationWatcher.this.onNewOwner(replicaMigrationEvent.getDestination(), replicaMigrationEvent.getPartitionId());
            }
        }

        @Override
        public void replicaMigrationFailed(ReplicaMigrationEvent replicaMigrationEvent) {
            LOG.trace("Partition migration failed: {}", replicaMigrationEvent);
            // The bit is cleared only when the local member was the intended primary, so a later
            // scan that finds the partition owned locally claims it again.
            if (replicaMigrationEvent.getReplicaIndex() == 0 && replicaMigrationEvent.getDestination() != null && replicaMigrationEvent.getDestination().localMember()) {
                synchronized (PartitionMigrationWatcher.this) {
                    PartitionMigrationWatcher.this.ownedPartitions.clear(replicaMigrationEvent.getPartitionId());
                }
            }
        }
    }
}
