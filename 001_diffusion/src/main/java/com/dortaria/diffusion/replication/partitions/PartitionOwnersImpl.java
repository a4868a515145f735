/*
 * Tracks, for each partition, the newest generation seen and the "diffusion.id" of the member that
 * claimed it. It is fed both by local claims and by claims from peers. Both paths go through
 * update, which accepts only a strictly higher generation, so stale or repeated claims change
 * nothing. For the same reason, a local claim triggers recovery at most once per generation.
 * Readers and update synchronise on this object, so a query sees a generation and its owner
 * together.
 */
package com.dortaria.diffusion.replication.partitions;

import com.dortaria.diffusion.hazelcast.util.PartitionKeys;
import com.dortaria.diffusion.replication.streams.ReplicationSession;
import com.dortaria.diffusion.replication.topic.partitions.PartitionGeneration;
import com.hazelcast.cluster.Member;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.partition.PartitionService;

import java.util.function.BiFunction;
import java.util.function.Consumer;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Keeps, for each partition, the latest generation claimed and the "diffusion.id" of the member
 * that claimed it. A generation no later than the one known is ignored.
 */
@ThreadSafe
public final class PartitionOwnersImpl implements PartitionOwners, PartitionOwnershipListener {

    private final PartitionService thePartitionService;
    private final PartitionKeys thePartitionKeys;
    private final String theLocalId;
    @GuardedBy("this")
    private final PartitionGeneration[] theGenerations;
    @GuardedBy("this")
    private final String[] theOwners;

    /**
     * @param hazelcast the Hazelcast instance
     * @param partitionKeys gives the map key of each partition
     */
    public PartitionOwnersImpl(HazelcastInstance hazelcast, PartitionKeys partitionKeys) {
        thePartitionService = hazelcast.getPartitionService();
        thePartitionKeys = partitionKeys;
        theLocalId = hazelcast.getCluster().getLocalMember().getAttribute("diffusion.id");
        // Both arrays are sized once, from the partition count at construction, and are indexed by
        // partition id; an id outside that range throws.
        theGenerations = new PartitionGeneration[thePartitionService.getPartitions().size()];
        theOwners = new String[theGenerations.length];
        for (int i = 0; i < theGenerations.length; i++) {
            // Generation -1 is the starting point, so the first claim of generation 0 or higher is
            // accepted.
            theGenerations[i] = new PartitionGeneration(i, -1, false);
        }
    }

    @Override
    public synchronized void forAllPartitionsOwnedByReplicationStream(
        ReplicationSession session, Consumer<PartitionGeneration> action) {
        for (int i = 0; i < theOwners.length; i++) {
            // Calling equals on the peer id skips partitions with no owner, since equals with null
            // returns false.
            if (session.getPeerId().equals(theOwners[i])) {
                action.accept(theGenerations[i]);
            }
        }
    }

    @Override
    public synchronized <R> R forPartition(int partitionId, BiFunction<PartitionGeneration, Boolean, R> function) {
        // A partition that was never claimed, or whose owner was unknown, holds null and so
        // reports false for local ownership.
        return function.apply(theGenerations[partitionId], theLocalId.equals(theOwners[partitionId]));
    }

    @Override
    public void onPartitionClaimed(PartitionGeneration partitionGeneration, RecoverPartition recoverPartition) {
        if (update(partitionGeneration, theLocalId)) {
            // Recovery runs after the lock is released, and only when the claim advanced the
            // generation.
            recoverPartition.recoverPartition(partitionGeneration);
        }
    }

    @Override
    public void onPartitionClaimedByPeer(PartitionGeneration partitionGeneration) {
        final Member owner =
            thePartitionService.getPartition(thePartitionKeys.getKeyForPartitionId(partitionGeneration.getPartition())).getOwner();
        // The owner recorded is Hazelcast's current owner of the partition's key, not a value
        // taken from the claim. If there is no owner, null is stored.
        update(partitionGeneration, owner == null ? null : owner.getAttribute("diffusion.id"));
    }

    private synchronized boolean update(PartitionGeneration partitionGeneration, String owner) {
        final int partition = partitionGeneration.getPartition();
        // For example, if the known generation is 3, a claim of 3 is rejected, while a claim of 4
        // replaces both the generation and the owner.
        if (partitionGeneration.getGeneration() <= theGenerations[partition].getGeneration()) {
            return false;
        }
        theGenerations[partition] = partitionGeneration;
        theOwners[partition] = owner;
        return true;
    }
}
