package com.dortaria.diffusion.command.server.v4;

import com.dortaria.diffusion.hazelcast.util.PartitionKeys;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.update.conditional.ConditionalUpdater;
import com.hazelcast.core.ExecutionCallback;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceAware;

import java.io.Serializable;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;

import net.jcip.annotations.ThreadSafe;

/**
 * Carries out an operation on the topics of the member that owns a partition, and answers it on
 * this member: the operation travels to the owner's topic services through a Hazelcast executor.
 */
@ThreadSafe
public final class RoutingDispatcher {
    private static final String EXECUTOR = "df.hz.dispatch";
    private static final String KEY = RoutingDispatcher.class.getName();

    private final HazelcastInstance theHazelcast;
    private final PartitionKeys theKeys;
    private final TopicServices theTopics;
    private final ConditionalUpdater theUpdater;

    /**
     * @param hazelcast the local member, which finds this dispatcher for operations that others send
     * @param keys the keys of the partitions
     * @param topics the topic services of this member
     * @param updater the updater of this member's topics
     */
    public RoutingDispatcher(
        HazelcastInstance hazelcast, PartitionKeys keys, TopicServices topics, ConditionalUpdater updater) {
        theHazelcast = hazelcast;
        theKeys = keys;
        theTopics = topics;
        theUpdater = updater;
        hazelcast.getUserContext().put(KEY, this);
    }

    /**
     * An operation on the topic services and updater of a partition's owner.
     *
     * @param <T> the result, which goes back to the dispatching member
     */
    @FunctionalInterface
    public interface Operation<T> extends Serializable {
        /** @return the stage of the operation on the owner's topics */
        CompletionStage<T> apply(TopicServices topics, ConditionalUpdater updater);
    }

    /** @return a stage with the result of the operation, carried out on the owner of the partition */
    public <T> CompletionStage<T> dispatch(int partition, Operation<T> operation) {
        final CompletableFuture<T> result = new CompletableFuture<>();
        theHazelcast.getExecutorService(EXECUTOR).submitToKeyOwner(new Task<>(operation),
            theKeys.getKeyForPartitionId(partition), new ExecutionCallback<T>() {
                @Override
                public void onResponse(T response) {
                    result.complete(response);
                }

                @Override
                public void onFailure(Throwable t) {
                    result.completeExceptionally(t instanceof CompletionException ? t.getCause() : t);
                }
            });
        return result;
    }

    /** Runs an operation on the topics of the member that receives it. */
    private static final class Task<T> implements Callable<T>, HazelcastInstanceAware, Serializable {
        private static final long serialVersionUID = 1L;
        private final Operation<T> theOperation;
        private transient HazelcastInstance theMember;

        Task(Operation<T> operation) {
            theOperation = operation;
        }

        @Override
        public void setHazelcastInstance(HazelcastInstance member) {
            theMember = member;
        }

        @Override
        public T call() throws Exception {
            final RoutingDispatcher owner = (RoutingDispatcher) theMember.getUserContext().get(KEY);
            try {
                return theOperation.apply(owner.theTopics, owner.theUpdater).toCompletableFuture().get();
            }
            catch (ExecutionException e) {
                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            }
        }
    }
}
