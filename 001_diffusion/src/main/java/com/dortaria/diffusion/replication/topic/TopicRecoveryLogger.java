package com.dortaria.diffusion.replication.topic;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.client.features.ClusterRepartitionException;
import com.dortaria.diffusion.data.UniversalTopic;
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

import net.jcip.annotations.ThreadSafe;

/**
 * The recovery logger of a server that replicates topics. The add, asynchronous new values and
 * removal of a replicated topic are appended to the log of the topic's partition, which this
 * member must own; the after-action runs once the append succeeds, otherwise the stage fails with
 * a {@link ClusterRepartitionException}. Other changes, and those of topics not replicated, are
 * recorded as a standalone server records them.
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
        return topic.isReplicated() ?
            append(topic.getPath(), value == null ? NO_VALUE : value.toByteArray(), afterAction) :
            super.addTopicAsync(operation, topic, value, afterAction);
    }

    @Override
    public CompletionStage<?> updateValueAsync(
        OperationType operation, UniversalTopic topic, IBytes value, Runnable afterAction) {
        return topic.isReplicated() ?
            append(topic.getPath(), value.toByteArray(), afterAction) :
            super.updateValueAsync(operation, topic, value, afterAction);
    }

    @Override
    public CompletionStage<?> removeTopicAsync(OperationType operation, Topic topic, Runnable afterAction) {
        return isReplicated(topic) ?
            append(topic.getPath(), null, afterAction) :
            super.removeTopicAsync(operation, topic, afterAction);
    }

    @Override
    public CompletionStage<?> removeTopicsAsync(OperationType operation, List<Topic> topics, Runnable afterAction) {
        return CompletableFuture.allOf(topics.stream().filter(TopicRecoveryLogger::isReplicated)
            .map(topic -> append(topic.getPath(), null, () -> { }).toCompletableFuture())
            .toArray(CompletableFuture[]::new)).thenRun(afterAction);
    }

    private static boolean isReplicated(Topic topic) {
        return topic instanceof UniversalTopic && ((UniversalTopic) topic).isReplicated();
    }

    private CompletionStage<?> append(String path, byte[] value, Runnable afterAction) {
        final int partition = thePartitioning.getPartition(path);
        final Integer generation = theOwners.forPartition(partition, (g, owned) -> owned ? g.getGeneration() : null);
        if (generation == null) {
            return CompletableFuture.failedFuture(notOwner(partition));
        }
        return theOperations.appendAsync(partition, new AppendRecord(generation, new PersistenceRecord(path, value)))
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
