package com.dortaria.diffusion.persistence.replication.logging;

import com.dortaria.diffusion.api.internal.topic.NotPartitionOwnerException;
import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.Topic;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * The recovery logger of a standalone server. Without persistence there is nothing to record, so
 * each after-action runs at once on the calling thread, which keeps them in order.
 */
@Immutable
public class FileRecoveryLogger implements RecoveryLogger {

    private static CompletionStage<?> run(Runnable afterAction) {
        afterAction.run();
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void addTopic(OperationType operation, UniversalTopic topic) {
        // nothing to record
    }

    @Override
    public CompletionStage<?> addTopicAsync(
        OperationType operation, UniversalTopic topic, IBytes value, Runnable afterAction) {
        return run(afterAction);
    }

    @Override
    public void addMappingRecord(OperationType operation, TopicState oldState, UniversalTopic topic) {
        // nothing to record
    }

    @Override
    public CompletionStage<?> addMappingRecord(
        OperationType operation, TopicState oldState, UniversalTopic topic, Runnable afterAction) {
        return run(afterAction);
    }

    @Override
    public void removeNonReplicatedTopics(OperationType operation, List<Topic> topics) {
        // nothing to record
    }

    @Override
    public CompletionStage<?> removeTopicAsync(OperationType operation, Topic topic, Runnable afterAction) {
        return run(afterAction);
    }

    @Override
    public CompletionStage<?> removeTopicsAsync(OperationType operation, List<Topic> topics, Runnable afterAction) {
        return run(afterAction);
    }

    @Override
    public void updateValue(OperationType operation, UniversalTopic topic, IBytes value)
        throws NotPartitionOwnerException {
        // nothing to record
    }

    @Override
    public void updateDelta(OperationType operation, UniversalTopic topic, IBytes delta)
        throws NotPartitionOwnerException {
        // nothing to record
    }

    @Override
    public CompletionStage<?> updateValueAsync(
        OperationType operation, UniversalTopic topic, IBytes value, Runnable afterAction) {
        return run(afterAction);
    }

    @Override
    public CompletionStage<?> updateDeltaAsync(
        OperationType operation, UniversalTopic topic, IBytes delta, Runnable afterAction) {
        return run(afterAction);
    }

    @Override
    public CompletionStage<?> executeInAfterActionOrderAsync(
        OperationType operation, UniversalTopic topic, Runnable action) {
        return run(action);
    }
}
