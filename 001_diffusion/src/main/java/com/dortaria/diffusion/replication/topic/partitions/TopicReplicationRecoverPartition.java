package com.dortaria.diffusion.replication.topic.partitions;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.constraints.Unconstrained;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.persistence.PersistenceRecords;
import com.dortaria.diffusion.persistence.records.PersistenceRecord;
import com.dortaria.diffusion.replication.partitions.RecoverPartition;
import com.dortaria.diffusion.replication.topic.log.PartitionLogOperations;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTree;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

/**
 * Recovery when topics are replicated: the topics of a claimed partition are rebuilt from its log,
 * each with its type and latest value, as {@link OperationType#CLUSTER_RECOVERY} operations, which
 * take a replica of the topic over. A topic whose latest record is its removal is not rebuilt.
 */
@ThreadSafe
public final class TopicReplicationRecoverPartition implements RecoverPartition {
    private static final I18nLogger LOG = I18nLogger.getLogger(TopicReplicationRecoverPartition.class);

    private final PartitionLogOperations theLogs;
    private final TopicServices theTopics;
    private final TopicTree theTree;

    /**
     * @param logs reads the partition logs
     * @param topics the topic services
     * @param tree the topics of this server
     */
    public TopicReplicationRecoverPartition(PartitionLogOperations logs, TopicServices topics, TopicTree tree) {
        theLogs = logs;
        theTopics = topics;
        theTree = tree;
    }

    @Override
    public void recoverPartition(PartitionGeneration partitionGeneration) {
        final PersistenceRecords records = theLogs.tryGetOwnedPartitionRecords(partitionGeneration);
        if (records == null) {
            return;
        }
        for (PersistenceRecord record : records.getRecords()) {
            if (record.getValue() != null && record.getType() != null) {
                recover(record);
            }
        }
    }

    private void recover(PersistenceRecord record) {
        final Topic replica = theTree.findTopic(record.getPath());
        final TopicSpecification specification = replica != null ? replica.getTopicSpecification() :
            theTopics.newInternalTopicSpecification(record.getType(), Map.of());
        final IBytes value = record.getValue().length == 0 ? null : IBytes.toIBytes(record.getValue());
        theTopics.addTopicAsync(record.getPath(), OperationType.CLUSTER_RECOVERY, specification, Unconstrained.get(),
            value)
            .thenCompose(added -> value == null || added.getFirst() == null ? CompletableFuture.completedFuture(null) :
                ((UniversalTopic) added.getFirst()).updateAsync(OperationType.CLUSTER_RECOVERY, value))
            .whenComplete((result, failure) -> {
                if (failure != null) {
                    LOG.warn("TOPIC_RECOVERY_FAILED", record.getPath(), failure);
                }
            });
    }
}
