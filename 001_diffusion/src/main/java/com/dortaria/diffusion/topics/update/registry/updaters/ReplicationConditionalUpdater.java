package com.dortaria.diffusion.topics.update.registry.updaters;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.constraint.ConstraintEvaluator;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.topic.ReplicationTopicManagerImpl;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.update.conditional.ConditionalUpdaterImpl;

import java.util.concurrent.CompletionStage;

/**
 * Updates the topics of a server that replicates them. The update reaches the topic's recovery
 * logger, which replicates it; that of a replica is carried out by the partition's owner.
 */
public final class ReplicationConditionalUpdater extends ConditionalUpdaterImpl {

    private final ReplicationTopicManagerImpl theTopics;

    /**
     * @param topicTree the local topics
     * @param constraintEvaluator evaluates update constraints
     * @param topics routes the updates of replicas to their owners
     */
    public ReplicationConditionalUpdater(
        TopicTree topicTree, ConstraintEvaluator constraintEvaluator, ReplicationTopicManagerImpl topics) {
        super(topicTree, constraintEvaluator);
        theTopics = topics;
    }

    @Override
    public CompletionStage<?> set(String path, DataType<?> dataType, IBytes value, UpdateConstraint constraint) {
        final CompletionStage<?> routed = atOwner(false, path, dataType, value, constraint);
        return routed != null ? routed : super.set(path, dataType, value, constraint);
    }

    @Override
    public CompletionStage<?> applyDelta(String path, DataType<?> dataType, IBytes delta, UpdateConstraint constraint) {
        final CompletionStage<?> routed = atOwner(true, path, dataType, delta, constraint);
        return routed != null ? routed : super.applyDelta(path, dataType, delta, constraint);
    }

    private CompletionStage<?> atOwner(
        boolean isDelta, String path, DataType<?> dataType, IBytes value, UpdateConstraint constraint) {
        return !(theTopics.getTopic(null, path) instanceof Topic topic) ? null : theTopics.atOwner(path, () -> {
            AccessControl.check(UPDATE_TOPIC, topic, topic::isPrincipalAuthorised);
            final byte[] bytes = value.toByteArray();
            return (topics, updater) -> (isDelta ? updater.applyDelta(path, dataType, IBytes.toIBytes(bytes),
                constraint) : updater.set(path, dataType, IBytes.toIBytes(bytes), constraint)).thenApply(x -> null);
        });
    }
}
