/*
 * Routes application adds and removals of topics to the cluster member that owns the topic's
 * partition. Everything else goes to the standalone superclass, together with whether the path is
 * replicated. Each routing method calls atOwner, which returns null when the work stays on this
 * member; a null tells the caller to fall back to the superclass. When the work goes to an owner,
 * the supplier passed to atOwner runs on this member first, so permissions are checked against the
 * current principal before the operation is dispatched. The owner runs the operation against its
 * own topic services, and its result is mapped back for the caller.
 */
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
import com.dortaria.diffusion.command.server.v4.RoutingDispatcher;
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
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;
import com.dortaria.diffusion.sessiontrees.BranchMappingQuery;
import com.dortaria.diffusion.statistics.metriccollectors.ServerTopicCount;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricsSource;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.delay.store.DelayStore;
import com.dortaria.diffusion.topics.details.InternalTopicSpecificationFactory;
import com.dortaria.diffusion.topics.removal.TopicRemovalManager;
import com.dortaria.diffusion.topics.removal.TopicRemovalPolicyServices;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamAddTopicResponse;
import com.dortaria.diffusion.topics.views.management.TopicViewEvaluation;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Supplier;

/**
 * The topic services of a server that replicates topics. A topic added at a replicated path is
 * replicated, so its recovery logger appends it to its partition's log; an application's add of one
 * with no constraint, or removal, in a partition that another member owns, is carried out by that
 * owner once the caller's permissions are checked here, and answered with no local topic. Otherwise
 * topics are managed as a standalone server manages them.
 */
public final class ReplicationTopicManagerImpl extends TopicManagerImpl {

    /**
     * The permission needed to add a topic with no initial value; a removal checks this set as
     * well.
     */
    private static final ImmutableEnumSet<PathPermission> MODIFY = ImmutableEnumSet.of(PathPermission.MODIFY_TOPIC);
    /**
     * The permissions needed to add a topic that also receives an initial value, since setting
     * that value is an update too.
     */
    private static final ImmutableEnumSet<PathPermission> MODIFY_AND_UPDATE =
        ImmutableEnumSet.of(PathPermission.MODIFY_TOPIC, PathPermission.UPDATE_TOPIC);

    private final EnabledReplicationPaths theReplicationPaths;
    private final TopicPartitioning thePartitioning;
    private final PartitionOwners theOwners;
    /**
     * get is called only when an operation is actually dispatched.
     */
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
        // The first fifteen arguments go to the superclass unchanged and in the same order.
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
        // Only application adds with no constraint are candidates for routing. Internal operations
        // and any constrained add, including a null constraint (which is not an Unconstrained
        // instance), leave routed null and are handled here.
        final CompletionStage<TopicControl.AddTopicResult> routed =
            operationType != OperationType.APPLICATION || !(constraint instanceof Unconstrained) ? null :
            atOwner(path, () -> {
                // Runs on this member before dispatch, and uses the wider permission set when an
                // initial value is given.
                AccessControl.check(initialValue == null ? MODIFY : MODIFY_AND_UPDATE, path);
                final TopicType type = specification.getType();
                // The type, a copy of the properties and the value's bytes are taken here so the
                // operation carries plain values; the owner rebuilds the specification and the
                // IBytes from them.
                final HashMap<String, String> properties = new HashMap<>(specification.getProperties());
                final byte[] value = initialValue == null ? null : initialValue.toByteArray();
                // On the owner, the add is made without a constraint and only the AddTopicResult
                // is kept.
                return (topics, updater) -> topics.addTopicAsync(path, operationType,
                    topics.newInternalTopicSpecification(type, properties), Unconstrained.get(),
                    value == null ? null : IBytes.toIBytes(value)).thenApply(Pair::getSecond);
            });
        // A routed add answers with a null topic and the owner's result. Otherwise the superclass
        // overload adds the topic here, told whether the path is replicated.
        return routed != null ? routed.thenApply(result -> Pair.of(null, result)) :
            addTopicAsync(path, operationType, specification, constraint, initialValue,
                theReplicationPaths.isReplicated(path));
    }

    /**
     * @param checked checks the caller's permissions here, as the owner acts as the server, and gives the operation
     * @return the operation's stage on the owner of the path's partition; null if replicated by none or owned here
     */
    public <T> CompletionStage<T> atOwner(String path, Supplier<RoutingDispatcher.Operation<T>> checked) {
        final int partition = thePartitioning.getPartition(path);
        // Short-circuit order matters here. forPartition is asked only about replicated paths, and
        // checked.get() runs only when dispatching, so work that stays local never runs the check
        // in the supplier.
        return !theReplicationPaths.isReplicated(path) || theOwners.forPartition(partition, (g, owned) -> owned)
            ? null : theDispatcher.get().dispatch(partition, checked.get());
    }

    @Override
    public CompletionStage<Boolean> removeTopicAsync(Topic topic, OperationType operationType) {
        final CompletionStage<Boolean> routed = removeAtOwner(topic, operationType);
        return routed != null ? routed : super.removeTopicAsync(topic, operationType);
    }

    @Override
    public CompletionStage<Integer> removeTopicsAsync(Collection<? extends Topic> topics, OperationType operationType) {
        // Topics that stay local are collected and removed in one superclass call after the loop.
        final List<Topic> here = new ArrayList<>();
        CompletionStage<Integer> count = CompletableFuture.completedFuture(0);
        for (Topic topic : topics) {
            final CompletionStage<Boolean> routed = removeAtOwner(topic, operationType);
            // Each routed removal adds one to the count when the owner reports true. For example,
            // with three topics where two go to owners (one removed, one not) and the local one is
            // removed, the total is 1 + 1 = 2. A failed routed stage fails the whole count.
            count = routed == null ? count : count.thenCombine(routed, (n, removed) -> removed ? n + 1 : n);
            if (routed == null) {
                here.add(topic);
            }
        }
        // With no topics, the result is 0 plus whatever the superclass returns for an empty list.
        return count.thenCombine(super.removeTopicsAsync(here, operationType), Integer::sum);
    }

    /** @return the owner's removal, or null for one here */
    private CompletionStage<Boolean> removeAtOwner(Topic topic, OperationType operationType) {
        final String path = topic.getPath();
        // Only application removals are routed; any other operation type returns null and the
        // topic is removed here.
        return operationType != OperationType.APPLICATION ? null : atOwner(path, () -> {
            // The permission is decided here, before dispatch, from the current principal on this
            // member.
            final boolean may = isOwnerOrHasPermissions(CurrentPrincipal.currentPrincipal(), path, MODIFY);
            // On the owner, a denied caller, or a path with no local topic there, completes false
            // instead of failing.
            return (topics, updater) -> may && topics.getTopic(null, path) instanceof Topic owned ?
                topics.removeTopicAsync(owned, operationType) : CompletableFuture.completedFuture(false);
        });
    }

    @Override
    public CompletionStage<UpdateStreamAddTopicResponse> addTopicAndCreateUpdateStream(
        String path,
        TopicSpecification specification,
        UpdateConstraint constraint,
        IBytes initialValue) {
        // Unlike addTopicAsync, this never dispatches to a partition owner. It adds the topic here
        // with the replication flag and passes -1 for both trailing arguments.
        return addTopicAndCreateUpdateStream(path, specification, constraint, initialValue,
            theReplicationPaths.isReplicated(path), -1, -1);
    }
}
