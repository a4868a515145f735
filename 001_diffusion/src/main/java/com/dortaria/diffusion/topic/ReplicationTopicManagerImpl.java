package com.dortaria.diffusion.topic;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicContext;
import com.dortaria.diffusion.api.internal.topic.TopicManagerImpl;
import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.constraint.ConstraintEvaluator;
import com.dortaria.diffusion.data.TopicFactory;
import com.dortaria.diffusion.data.TopicIdGenerator;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.replication.topic.paths.EnabledReplicationPaths;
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

import java.util.concurrent.CompletionStage;

/**
 * The topic services of a server that replicates topics. A topic added at a replicated path is
 * replicated, so its recovery logger appends it to its partition's log; otherwise topics are
 * managed as a standalone server manages them.
 */
public final class ReplicationTopicManagerImpl extends TopicManagerImpl {

    private final EnabledReplicationPaths theReplicationPaths;

    /**
     * The collaborators of {@link TopicManagerImpl}, in its order, then the replicated paths.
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
        EnabledReplicationPaths replicationPaths) {
        super(topicContext, topicFactory, topicSpecificationFactory, topicRemovalManager, topicRemovalPolicyServices,
            serverTopicCount, licence, authorisation, constraintEvaluator, topicMetricsSource, topicViewEvaluation,
            delayStore, threadPools, topicIdGenerator, branchMappingQuery);
        theReplicationPaths = replicationPaths;
    }

    @Override
    public CompletionStage<Pair<UniversalTopic, TopicControl.AddTopicResult>> addTopicAsync(
        String path,
        OperationType operationType,
        TopicSpecification specification,
        UpdateConstraint constraint,
        IBytes initialValue) {
        return addTopicAsync(path, operationType, specification, constraint, initialValue,
            theReplicationPaths.isReplicated(path));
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
