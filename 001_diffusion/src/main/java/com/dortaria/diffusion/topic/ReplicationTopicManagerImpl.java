package com.dortaria.diffusion.topic;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicContext;
import com.dortaria.diffusion.api.internal.topic.TopicManagerImpl;
import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.server.dispatch.DispatchToPartitionOwnerSupplier;
import com.dortaria.diffusion.constraint.ConstraintEvaluator;
import com.dortaria.diffusion.constraints.Unconstrained;
import com.dortaria.diffusion.data.TopicFactory;
import com.dortaria.diffusion.data.TopicIdGenerator;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.replication.partitions.PartitionOwners;
import com.dortaria.diffusion.replication.topic.log.TopicPartitioning;
import com.dortaria.diffusion.replication.topic.paths.EnabledReplicationPaths;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;
import com.dortaria.diffusion.sessiontrees.BranchMappingQuery;
import com.dortaria.diffusion.statistics.metriccollectors.ServerTopicCount;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricsSource;
import com.dortaria.diffusion.topics.delay.store.DelayStore;
import com.dortaria.diffusion.topics.details.InternalTopicSpecificationFactory;
import com.dortaria.diffusion.topics.removal.TopicRemovalManager;
import com.dortaria.diffusion.topics.removal.TopicRemovalPolicyServices;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamAddTopicResponse;
import com.dortaria.diffusion.topics.views.management.TopicViewEvaluation;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.HashMap;
import java.util.concurrent.CompletionStage;

/**
 * The topic services of a server that replicates topics. A topic added at a replicated path is
 * replicated, so its recovery logger appends it to its partition's log; an application's add of one
 * with no constraint, in a partition that another member owns, is carried out by that owner once
 * the caller's permissions are checked here, and answered with no local topic. Otherwise topics are managed as a standalone server manages them.
 */
public final class ReplicationTopicManagerImpl extends TopicManagerImpl {

    private static final ImmutableEnumSet<PathPermission> MODIFY = ImmutableEnumSet.of(PathPermission.MODIFY_TOPIC);
    private static final ImmutableEnumSet<PathPermission> MODIFY_AND_UPDATE =
        ImmutableEnumSet.of(PathPermission.MODIFY_TOPIC, PathPermission.UPDATE_TOPIC);

    private final EnabledReplicationPaths theReplicationPaths;
    private final TopicPartitioning thePartitioning;
    private final PartitionOwners theOwners;
    private final DispatchToPartitionOwnerSupplier theDispatcher;

    /**
     * The collaborators of {@link TopicManagerImpl}, in its order, then the replicated paths, the
     * partitioning of topics, the partitions this member owns and the dispatcher to their owners.
     */
    public ReplicationTopicManagerImpl(
        TopicContext topicContext,
        TopicFactory topicFactory,
        InternalTopicSpecificationFactory topicSpecificationFactory,
        TopicRemovalManager topicRemovalManager,
        TopicRemovalPolicyServices topicRemovalPolicyServices,
        ServerTopicCount serverTopicCount,
        LicenceQuery licence,
        Authorisation authorisation,
        ConstraintEvaluator constraintEvaluator,
        TopicMetricsSource topicMetricsSource,
        TopicViewEvaluation topicViewEvaluation,
        DelayStore delayStore,
        CommonThreadPools threadPools,
        TopicIdGenerator topicIdGenerator,
        BranchMappingQuery branchMappingQuery,
        EnabledReplicationPaths replicationPaths,
        TopicPartitioning partitioning,
        PartitionOwners owners,
        DispatchToPartitionOwnerSupplier dispatcher) {
        super(topicContext, topicFactory, topicSpecificationFactory, topicRemovalManager, topicRemovalPolicyServices,
            serverTopicCount, licence, authorisation, constraintEvaluator, topicMetricsSource, topicViewEvaluation,
            delayStore, threadPools, topicIdGenerator, branchMappingQuery);
        theReplicationPaths = replicationPaths;
        thePartitioning = partitioning;
        theOwners = owners;
        theDispatcher = dispatcher;
    }

    @Override
    public CompletionStage<Pair<UniversalTopic, TopicControl.AddTopicResult>> addTopicAsync(
        String path,
        OperationType operationType,
        TopicSpecification specification,
        UpdateConstraint constraint,
        IBytes initialValue) {
        final boolean replicated = theReplicationPaths.isReplicated(path);
        final int partition = thePartitioning.getPartition(path);
        if (replicated && operationType == OperationType.APPLICATION && constraint instanceof Unconstrained &&
            !theOwners.forPartition(partition, (generation, owned) -> owned)) {
            // The owner acts as the server, so the caller's permissions are checked here.
            AccessControl.check(initialValue == null ? MODIFY : MODIFY_AND_UPDATE, path);
            final TopicType type = specification.getType();
            final HashMap<String, String> properties = new HashMap<>(specification.getProperties());
            final byte[] value = initialValue == null ? null : initialValue.toByteArray();
            return theDispatcher.get().dispatch(partition, topics -> topics.addTopicAsync(path, operationType,
                    topics.newInternalTopicSpecification(type, properties), Unconstrained.get(),
                    value == null ? null : IBytes.toIBytes(value)).thenApply(Pair::getSecond))
                .thenApply(result -> Pair.of(null, result));
        }
        return addTopicAsync(path, operationType, specification, constraint, initialValue, replicated);
    }

    @Override
    public CompletionStage<UpdateStreamAddTopicResponse> addTopicAndCreateUpdateStream(
        String path,
        TopicSpecification specification,
        UpdateConstraint constraint,
        IBytes initialValue) {
        return addTopicAndCreateUpdateStream(path, specification, constraint, initialValue,
            theReplicationPaths.isReplicated(path), -1, -1);
    }
}
