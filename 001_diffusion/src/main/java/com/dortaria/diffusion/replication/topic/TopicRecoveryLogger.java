package com.dortaria.diffusion.replication.topic;

import com.dortaria.diffusion.api.internal.topic.NotPartitionOwnerException;
import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.client.features.ClusterRepartitionException;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.persistence.records.PersistenceRecord;
import com.dortaria.diffusion.persistence.replication.logging.FileRecoveryLogger;
import com.dortaria.diffusion.replication.partitions.PartitionOwners;
import com.dortaria.diffusion.replication.topic.log.AppendRecord;
import com.dortaria.diffusion.replication.topic.log.PartitionLog.AppendResult;
import com.dortaria.diffusion.replication.topic.log.PartitionLogOperations;
import com.dortaria.diffusion.replication.topic.log.TopicPartitioning;
import com.dortaria.diffusion.topics.Topic;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Supplier;

import net.jcip.annotations.ThreadSafe;

/**
 * The recovery logger of a server that replicates topics. Each change of a replicated topic is
 * appended to the log of the topic's partition, which this member must own, as a record of the
 * topic's resulting value (or removal), so the log's latest record for a path holds its value. An
 * asynchronous change runs its after-action once the append succeeds, otherwise its stage fails with
 * a {@link ClusterRepartitionException}; a synchronous new value or delta then throws
 * {@link NotPartitionOwnerException}. Changes of topics not replicated, and of replicas, whose owner
 * logs them, are recorded as a standalone server records them. Each record holds the topic's type.
 */
@ThreadSafe
public final class TopicRecoveryLogger extends FileRecoveryLogger {

    private static final byte[] NO_VALUE = new byte[0];

    private final TopicPartitioning thePartitioning;
    private final PartitionOwners theOwners;
    private final PartitionLogOperations theOperations;

    /**
     * @param partitioning assigns topics to partitions
     * @param owners tracks the partitions this member owns
     * @param operations appends to the partition logs
     */
    public TopicRecoveryLogger(
        TopicPartitioning partitioning, PartitionOwners owners, PartitionLogOperations operations) {
        thePartitioning = partitioning;
        theOwners = owners;
        theOperations = operations;
    }

    @Override
    public CompletionStage<?> addTopicAsync(
        OperationType operation, UniversalTopic topic, IBytes value, Runnable afterAction) {
        return logs(operation, topic) ?
            append(topic, value == null ? NO_VALUE : value.toByteArray(), afterAction) :
            super.addTopicAsync(operation, topic, value, afterAction);
    }

    @Override
    public CompletionStage<?> updateValueAsync(
        OperationType operation, UniversalTopic topic, IBytes value, Runnable afterAction) {
        return logs(operation, topic) ?
            append(topic, value.toByteArray(), afterAction) :
            super.updateValueAsync(operation, topic, value, afterAction);
    }

    @Override
    public void addMappingRecord(OperationType operation, TopicState oldState, UniversalTopic topic) {
        // A state change alters no value, so a member that no longer owns the partition loses
        // nothing by skipping it: the value change that follows, if any, throws.
        if (logs(operation, topic)) {
            appendNow(topic, currentValue(topic));
        }
    }

    @Override
    public CompletionStage<?> addMappingRecord(
        OperationType operation, TopicState oldState, UniversalTopic topic, Runnable afterAction) {
        return appendCurrentValue(operation, topic, afterAction,
            () -> super.addMappingRecord(operation, oldState, topic, afterAction));
    }

    @Override
    public void updateValue(OperationType operation, UniversalTopic topic, IBytes value)
        throws NotPartitionOwnerException {
        if (logs(operation, topic) && !appendNow(topic, value.toByteArray())) {
            throw new NotPartitionOwnerException("This server does not own the partition of " + topic, null);
        }
    }

    /** Appends the value that results from applying the delta to the topic's current value. */
    @Override
    public void updateDelta(OperationType operation, UniversalTopic topic, IBytes delta)
        throws NotPartitionOwnerException {
        if (logs(operation, topic)) {
            final DeltaType<Bytes, BinaryDelta> type =
                topic.getTopicSpecification().getDataType().serializedBinaryDeltaType();
            updateValue(operation, topic,
                IBytes.toIBytes(type.apply(topic.getPreCommitBinaryValue(), type.readDelta(delta))));
        }
    }

    /** Appends the topic's pre-commit value, which the caller has already set to the result. */
    @Override
    public CompletionStage<?> updateDeltaAsync(
        OperationType operation, UniversalTopic topic, IBytes delta, Runnable afterAction) {
        return appendCurrentValue(operation, topic, afterAction,
            () -> super.updateDeltaAsync(operation, topic, delta, afterAction));
    }

    @Override
    public CompletionStage<?> removeTopicAsync(OperationType operation, Topic topic, Runnable afterAction) {
        return logs(operation, topic) ?
            append(topic, null, afterAction) :
            super.removeTopicAsync(operation, topic, afterAction);
    }

    @Override
    public CompletionStage<?> removeTopicsAsync(OperationType operation, List<Topic> topics, Runnable afterAction) {
        return CompletableFuture.allOf(topics.stream()
            .filter(topic -> logs(operation, topic))
            .map(topic -> append(topic, null, () -> { }).toCompletableFuture())
            .toArray(CompletableFuture[]::new)).thenRun(afterAction);
    }

    private static boolean isReplicated(Topic topic) {
        return topic instanceof UniversalTopic && ((UniversalTopic) topic).isReplicated();
    }

    /** A replica's changes are logged by the partition's owner, not by the replica's member. */
    private static boolean logs(OperationType operation, Topic topic) {
        return isReplicated(topic) && operation != OperationType.REPLICA;
    }

    private CompletionStage<?> appendCurrentValue(OperationType operation,
        UniversalTopic topic, Runnable afterAction, Supplier<CompletionStage<?>> otherwise) {
        return logs(operation, topic) ? append(topic, currentValue(topic), afterAction) : otherwise.get();
    }

    private static byte[] currentValue(UniversalTopic topic) {
        synchronized (topic.lock()) {
            final IBytes value = topic.getPreCommitBinaryValue();
            return value == null ? NO_VALUE : value.toByteArray();
        }
    }

    private AppendRecord record(int partition, Topic topic, byte[] value) {
        final Integer generation = theOwners.forPartition(partition, (g, owned) -> owned ? g.getGeneration() : null);
        return generation == null ? null :
            new AppendRecord(generation, new PersistenceRecord(topic.getPath(), value, topic.getTopicType()));
    }

    /** @return whether the record was appended, which it is only while this member owns the partition */
    private boolean appendNow(Topic topic, byte[] value) {
        final int partition = thePartitioning.getPartition(topic.getPath());
        final AppendRecord record = record(partition, topic, value);
        return record != null && theOperations.append(partition, record) == AppendResult.SUCCESS;
    }

    private CompletionStage<?> append(Topic topic, byte[] value, Runnable afterAction) {
        final int partition = thePartitioning.getPartition(topic.getPath());
        final AppendRecord record = record(partition, topic, value);
        if (record == null) {
            return CompletableFuture.failedFuture(notOwner(partition));
        }
        return theOperations.appendAsync(partition, record)
            .thenApply(result -> {
                if (result != AppendResult.SUCCESS) {
                    throw notOwner(partition);
                }
                afterAction.run();
                return null;
            });
    }

    private static ClusterRepartitionException notOwner(int partition) {
        return new ClusterRepartitionException("This server does not own partition " + partition);
    }
}
