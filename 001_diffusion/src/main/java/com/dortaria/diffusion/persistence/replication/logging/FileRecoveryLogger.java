package com.dortaria.diffusion.persistence.replication.logging;

import com.dortaria.diffusion.api.internal.topic.NotPartitionOwnerException;
import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.persistence.file.FileLogger;
import com.dortaria.diffusion.persistence.file.NullFileLogger;
import com.dortaria.diffusion.topics.Topic;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * The recovery logger of a standalone server: its file logger logs each topic that the application
 * adds or updates, with its resulting value, and each removal; the file logger of a server without
 * persistence logs nothing. Each after-action runs at once on the calling thread, which keeps them
 * in order.
 */
@Immutable
public class FileRecoveryLogger implements RecoveryLogger {

    private final FileLogger fileLogger;

    /** A recovery logger that logs nothing. */
    public FileRecoveryLogger() {
        this(new NullFileLogger());
    }

    /** @param fileLogger logs the topics to the persistence file */
    public FileRecoveryLogger(FileLogger fileLogger) {
        this.fileLogger = fileLogger;
    }

    private void log(OperationType operation, UniversalTopic topic, IBytes value) {
        if (operation == OperationType.APPLICATION) {
            fileLogger.logTopic(topic, value);
        }
    }

    private static CompletionStage<?> run(Runnable afterAction) {
        afterAction.run();
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void addTopic(OperationType operation, UniversalTopic topic) {
        log(operation, topic, null);
    }

    @Override
    public CompletionStage<?> addTopicAsync(
        OperationType operation, UniversalTopic topic, IBytes value, Runnable afterAction) {
        log(operation, topic, value);
        return run(afterAction);
    }

    @Override
    public void addMappingRecord(OperationType operation, TopicState oldState, UniversalTopic topic) {
        // a change of state changes neither the specification nor the value
    }

    @Override
    public CompletionStage<?> addMappingRecord(
        OperationType operation, TopicState oldState, UniversalTopic topic, Runnable afterAction) {
        return run(afterAction);
    }

    @Override
    public void removeNonReplicatedTopics(OperationType operation, List<Topic> topics) {
        topics.forEach(topic -> fileLogger.logRemoval(topic.getPath()));
    }

    @Override
    public CompletionStage<?> removeTopicAsync(OperationType operation, Topic topic, Runnable afterAction) {
        fileLogger.logRemoval(topic.getPath());
        return run(afterAction);
    }

    @Override
    public CompletionStage<?> removeTopicsAsync(OperationType operation, List<Topic> topics, Runnable afterAction) {
        removeNonReplicatedTopics(operation, topics);
        return run(afterAction);
    }

    @Override
    public void updateValue(OperationType operation, UniversalTopic topic, IBytes value)
        throws NotPartitionOwnerException {
        log(operation, topic, value);
    }

    @Override
    public void updateDelta(OperationType operation, UniversalTopic topic, IBytes delta)
        throws NotPartitionOwnerException {
        if (operation == OperationType.APPLICATION) {
            final DeltaType<Bytes, BinaryDelta> type =
                topic.getTopicSpecification().getDataType().serializedBinaryDeltaType();
            log(operation, topic, IBytes.toIBytes(type.apply(topic.getPreCommitBinaryValue(), type.readDelta(delta))));
        }
    }

    @Override
    public CompletionStage<?> updateValueAsync(
        OperationType operation, UniversalTopic topic, IBytes value, Runnable afterAction) {
        log(operation, topic, value);
        return run(afterAction);
    }

    @Override
    public CompletionStage<?> updateDeltaAsync(
        OperationType operation, UniversalTopic topic, IBytes delta, Runnable afterAction) {
        // the caller has set the pre-commit value to the result
        log(operation, topic, topic.getPreCommitBinaryValue());
        return run(afterAction);
    }

    @Override
    public CompletionStage<?> executeInAfterActionOrderAsync(
        OperationType operation, UniversalTopic topic, Runnable action) {
        return run(action);
    }
}
