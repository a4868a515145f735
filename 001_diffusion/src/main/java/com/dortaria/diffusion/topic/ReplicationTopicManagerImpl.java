package com.dortaria.diffusion.topic;

import com.dortaria.diffusion.api.internal.topic.TopicContext;
import com.dortaria.diffusion.api.internal.topic.TopicManagerImpl;
import com.dortaria.diffusion.constraint.ConstraintEvaluator;
import com.dortaria.diffusion.data.TopicFactory;
import com.dortaria.diffusion.data.TopicIdGenerator;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;
import com.dortaria.diffusion.sessiontrees.BranchMappingQuery;
import com.dortaria.diffusion.statistics.metriccollectors.ServerTopicCount;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricsSource;
import com.dortaria.diffusion.topics.delay.store.DelayStore;
import com.dortaria.diffusion.topics.details.InternalTopicSpecificationFactory;
import com.dortaria.diffusion.topics.removal.TopicRemovalManager;
import com.dortaria.diffusion.topics.removal.TopicRemovalPolicyServices;
import com.dortaria.diffusion.topics.views.management.TopicViewEvaluation;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;

/**
 * The topic services of a server that replicates topics. Topics are managed as a standalone
 * server manages them; their replication is not written yet.
 */
public final class ReplicationTopicManagerImpl extends TopicManagerImpl {

    /**
     * The collaborators of {@link TopicManagerImpl}, in its order.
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
        BranchMappingQuery branchMappingQuery) {
        super(topicContext, topicFactory, topicSpecificationFactory, topicRemovalManager, topicRemovalPolicyServices,
            serverTopicCount, licence, authorisation, constraintEvaluator, topicMetricsSource, topicViewEvaluation,
            delayStore, threadPools, topicIdGenerator, branchMappingQuery);
    }
}
