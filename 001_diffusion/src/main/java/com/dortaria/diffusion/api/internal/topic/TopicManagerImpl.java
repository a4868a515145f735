/*
 * Keeps the server's topic tree, its path and id indexes, and the multiplexers' view of topics in
 * step while topics are added, reused, promoted, replaced and removed. This covers reference
 * topics derived by topic views and placeholder nodes for potential session paths. An add checks
 * permissions, update constraints and the licence topic limit, then decides whether an existing
 * topic at the path can be kept. Otherwise it builds a topic through a PlainTopicFactory, splices
 * it into the tree, records it with the recovery logger and broadcasts it. A removal marks topics
 * removed, cascades to dependent reference topics and detaches the largest branch left empty. Tree
 * changes run under theTopicsLock with per-topic locks nested inside, and view reevaluation is
 * mostly requested after that lock is released.
 */
package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.client.features.ClusterRepartitionException;
import com.dortaria.diffusion.client.features.InvalidUpdateStreamException;
import com.dortaria.diffusion.client.features.NoSuchTopicException;
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.features.TopicCreationResult;
import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.features.control.topics.SessionTrees;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.constraint.ConstraintEvaluator;
import com.dortaria.diffusion.constraints.Unconstrained;
import com.dortaria.diffusion.data.SourceTopic;
import com.dortaria.diffusion.data.TimeSeriesTopic;
import com.dortaria.diffusion.data.TopicFactory;
import com.dortaria.diffusion.data.TopicIdGenerator;
import com.dortaria.diffusion.data.TopicImpl;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.java8.CompletableFutures;
import com.dortaria.diffusion.java8.LambdaCheckedExceptionWorkarounds;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.multiplexer.server.BroadcastMultiplexerEvent;
import com.dortaria.diffusion.multiplexer.server.LoadMessageFactory;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.multiplexer.server.Replicate;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexerState;
import com.dortaria.diffusion.persistence.replication.logging.RecoveryLogger;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.server.security.authorisation.annotations.PathPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;
import com.dortaria.diffusion.server.timeseries.TimeSeriesQueryable;
import com.dortaria.diffusion.sessiontrees.BranchMappingQuery;
import com.dortaria.diffusion.statistics.metriccollectors.ServerTopicCount;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetrics;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricsSource;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.IdentifiedTopicNodeImpl;
import com.dortaria.diffusion.topics.PathBinding;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicNode;
import com.dortaria.diffusion.topics.TopicNodeImpl;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.TopicTreeNode;
import com.dortaria.diffusion.topics.delay.store.DelayQueueConsumer;
import com.dortaria.diffusion.topics.delay.store.DelayQueueException;
import com.dortaria.diffusion.topics.delay.store.DelayStore;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.topics.details.InternalTopicSpecificationFactory;
import com.dortaria.diffusion.topics.removal.TopicRemovalManager;
import com.dortaria.diffusion.topics.removal.TopicRemovalPolicy;
import com.dortaria.diffusion.topics.removal.TopicRemovalPolicyServices;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.tree.ServerTopicPathUtilities;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamAddTopicResponse;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;
import com.dortaria.diffusion.topics.views.DerivedReferenceTopic;
import com.dortaria.diffusion.topics.views.DerivedTimeSeriesReferenceTopic;
import com.dortaria.diffusion.topics.views.Evaluator;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.ReferenceTopic;
import com.dortaria.diffusion.topics.views.RemoteTopic;
import com.dortaria.diffusion.topics.views.TimeSeriesSource;
import com.dortaria.diffusion.topics.views.TopicViewEvaluationContextUpdate;
import com.dortaria.diffusion.topics.views.TopicViewModel;
import com.dortaria.diffusion.topics.views.management.TopicViewEvaluation;
import com.dortaria.diffusion.topics.views.management.TopicViewPreservedAdds;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.diffusion.utils.ExceptionUtils;
import com.dortaria.diffusion.utils.ServerPropertyUtils;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * The repository for all topics in the server.
 */
@ThreadSafe
public class TopicManagerImpl implements TopicServices, DelayedTopicServices {
    private static final Logger LOG = I18nLogger.getLogger(TopicManagerImpl.class);
    /**
     * Shared result for specifications without a REMOVAL property. Its policy services, policy and
     * remote origin are all null, so one instance serves every such add, whatever remote origin
     * the caller passed.
     */
    private static final TopicRemovalDetails NULL_REMOVAL_DETAILS = new TopicRemovalDetails(null, null, null);
    /**
     * Permission sets handed to Authorisation.hasPathAccess: modify for adding, replacing and
     * removing topics, read for principalCanRead, and update for setting values on topics that
     * already exist.
     */
    private static final ImmutableEnumSet<PathPermission> MODIFY_TOPIC_PERMISSIONS =
            ImmutableEnumSet.of(PathPermission.MODIFY_TOPIC);
    private static final ImmutableEnumSet<PathPermission> READ_TOPIC_PERMISSIONS =
            ImmutableEnumSet.of(PathPermission.READ_TOPIC);
    private static final ImmutableEnumSet<PathPermission> UPDATE_TOPIC_PERMISSIONS =
            ImmutableEnumSet.of(PathPermission.UPDATE_TOPIC);

    /**
     * Provides the properties of the software license
     */
    private final LicenceQuery licence;

    /**
     * A reentrant lock is used as any thread that takes the lock must be able
     * to modify the topics tree and will need to take other locks in turn. If
     * the current thread holds the lock, it may take other locks and modify the
     * tree.
     */
    private final ReentrantLock theTopicsLock = new ReentrantLock();

    /**
     * Context from which components can be accessed.
     */
    private final TopicContext theTopicContext;
    /**
     * Builds plain topics through the PlainTopicFactory lambdas and reference topics for topic
     * views.
     */
    private final TopicFactory topicFactory;
    private final TopicRemovalManager topicRemovalManager;
    private final TopicRemovalPolicyServices topicRemovalPolicyServices;
    /**
     * Only read here, by checkTopicCanBeAdded, and compared with the licence topic limit.
     */
    private final ServerTopicCount serverTopicCount;

    private final Authorisation theAuthorisation;
    private final ConstraintEvaluator constraintEvaluator;
    private final TopicViewEvaluation topicViewEvaluation;
    private final TopicMetricsSource topicMetricsSource;
    /**
     * Source of the delay queues that hold reference topics of views with a positive delay. A
     * queue is looked up by its delay value each time one is needed.
     */
    private final DelayStore delayStore;
    /**
     * Used for the preserved-adds queue and for reference topic removals that scheduleRemoval
     * moves off the calling thread.
     */
    private final ScheduledExecutorService backgroundThreadPool;

    /**
     * When false, assertThreadHasTopicsLock passes even if the lock is not held. It is volatile so
     * that a change made through setLockAssertionsEnabled is seen by other threads.
     */
    private volatile boolean lockAssertionsEnabled = true;
    /**
     * Supplies a fresh id whenever a topic or identified node is created without an existing
     * identified node to inherit one from.
     */
    private final TopicIdGenerator topicIdGenerator;
    /**
     * Answers which session paths map to a topic path and whether a path lies in a session tree
     * source branch. Both answers drive the potential-session-path marking.
     */
    private final BranchMappingQuery branchMappingQuery;

    /**
     * Queue of pending preserved reference-topic adds and updates. It is consulted by
     * updateOrAddPreservedReferenceTopic before a change is applied directly.
     */
    private final TopicViewPreservedAdds theTopicViewPreservedAdds;

    private final TopicTree topicTree;

    private final MultiplexerManager multiplexerManager;

    private final RecoveryLogger recoveryLogger;

    private final InternalTopicSpecificationFactory topicSpecificationFactory;

    /**
     * @param topicContext                 the topic context to use
     * @param topicFactory                 the topic factory to create topics
     * @param topicSpecificationFactory    the factory for creating internal
     *                                     topic specifications
     * @param topicRemovalManager          the topic removal manager
     * @param topicRemovalPolicyServices   the topic removal policy services to
     *                                     use
     *
     * @param serverTopicCount the server topic count
     * @param licence                      the licence
     * @param authorisation                provider of authorisation
     *                                     information
     * @param constraintEvaluator          provides evaluation of
     *                                     constraints
     * @param topicViewEvaluation          the topic view evaluation manager
     * @param topicMetricsSource           the source of topic metrics
     * @param threadPools                  the thread pool factory
     */
    public TopicManagerImpl(
            TopicContext topicContext,
            TopicFactory topicFactory,
            InternalTopicSpecificationFactory topicSpecificationFactory,
            TopicRemovalManager topicRemovalManager,
            TopicRemovalPolicyServices topicRemovalPolicyServices, ServerTopicCount serverTopicCount,
            LicenceQuery licence,
            Authorisation authorisation,
            ConstraintEvaluator constraintEvaluator,
            TopicMetricsSource topicMetricsSource,
            TopicViewEvaluation topicViewEvaluation,
            DelayStore delayStore,
            CommonThreadPools threadPools,
            TopicIdGenerator topicIdGenerator,
            BranchMappingQuery branchMappingQuery) {
        theTopicContext = topicContext;
        this.topicFactory = topicFactory;
        this.topicSpecificationFactory = topicSpecificationFactory;
        this.topicRemovalManager = topicRemovalManager;
        this.topicRemovalPolicyServices = topicRemovalPolicyServices;
        this.serverTopicCount = serverTopicCount;
        this.licence = licence;
        theAuthorisation = authorisation;
        this.constraintEvaluator = constraintEvaluator;
        this.topicViewEvaluation = topicViewEvaluation;
        this.topicMetricsSource = topicMetricsSource;
        this.delayStore = delayStore;
        this.topicIdGenerator = topicIdGenerator;
        this.branchMappingQuery = branchMappingQuery;
        // The background pool is fetched before the next statement because the preserved-adds
        // queue is created with it, together with this manager.
        backgroundThreadPool = threadPools.getBackgroundThreadPool();
        theTopicViewPreservedAdds = topicViewEvaluation.createTopicViewPreservedAdds(this, backgroundThreadPool);
        // The tree, multiplexer manager and recovery logger are read once from the context and
        // kept for the manager's lifetime.
        topicTree = topicContext.getTopicTree();
        multiplexerManager = topicContext.getMultiplexerManager();
        recoveryLogger = topicContext.getRecoveryLogger();
    }

    @Override
    public final Pair<UniversalTopic, TopicControl.AddTopicResult> addFanOutTopic(
            String topicPath,
            TopicSpecification specification,
            RemoteTopicOrigin remoteTopicOrigin)
            throws TopicAddException, AccessDeniedException {
        // A fan-out add is never replicated and carries its remote origin into the removal
        // details. Both outcomes are logged at debug level, and failures are rethrown unchanged.
        try {
            final Pair<UniversalTopic, TopicControl.AddTopicResult> result =
                    addTopic(topicPath, OperationType.FANOUT, specification, false, remoteTopicOrigin);
            LOG.debug("Added topic {}", topicPath);
            return result;
        }
        catch (TopicAddException | AccessDeniedException ex) {
            LOG.debug("Failed to add topic {}", topicPath, ex);
            throw ex;
        }
    }

    /**
     * Stamps the current principal as _CREATOR only when a removal policy is present and no
     * creator was given. For example, properties {REMOVAL=...} gain a _CREATOR entry, while a
     * specification without REMOVAL, or one that already names a creator, is returned as it is.
     */
    private static TopicSpecification modifySpecification(TopicSpecification specification) {
        final Map<String, String> properties = specification.getProperties();
        if (properties.containsKey("REMOVAL") &&
                !properties.containsKey("_CREATOR")) {
            return specification.withProperty(
                    "_CREATOR",
                    ServerPropertyUtils.encodeCreator(CurrentPrincipal.currentPrincipal()));
        }
        return specification;
    }

    @Override
    public TopicRemovalDetails getTopicRemovalDetails(
            String topicPath, Map<String, String> properties, RemoteTopicOrigin remoteTopicOrigin)
            throws TopicAddSpecificationException {
        // A REMOVAL value is parsed against the topic path, and a parse failure surfaces as
        // TopicAddSpecificationException. Without the property, the shared null details are
        // returned and remoteTopicOrigin is dropped.
        final String removalProperty = properties.get("REMOVAL");
        if (removalProperty != null) {
            final TopicRemovalPolicy removalPolicy = topicRemovalPolicyServices.parsePolicy(
                    topicPath, removalProperty);
            return new TopicRemovalDetails(topicRemovalPolicyServices, removalPolicy, remoteTopicOrigin);
        }
        else {
            return NULL_REMOVAL_DETAILS;
        }
    }

    @Override
    public boolean isOwnerOrHasPermissions(
            AuthenticatedPrincipal principal,
            String path,
            ImmutableEnumSet<PathPermission> requiredPermissions) {
        // The caller passes if the topic exists and treats the principal as authorised, or if the
        // principal holds the path permissions. When no topic is at the path, only the path
        // permissions decide.
        final Topic topic = topicTree.findTopic(path);
        return (topic != null && topic.isPrincipalAuthorised(principal)) ||
                theAuthorisation.hasPathAccess(principal, requiredPermissions, path);
    }

    private PlainTopicFactory plainTopicFactory(
            TopicSpecification specification, OperationType operationType, boolean isReplicated) {
        // The initial state is worked out once, when the factory is made. Only the id, path and
        // removal monitor vary between calls of the returned lambda.
        final TopicState initialState = TopicState.initialTopicState(
                operationType, specification.getType(), isReplicated);
        return (topicId, path, removalMonitor) -> topicFactory.newTopic(
                topicId, path, initialState, isReplicated, specification, removalMonitor);
    }

    private PlainTopicFactory plainTopicFactory(
            TopicSpecification specification, OperationType operationType, boolean isReplicated, IBytes value) {
        // Without a value this is the plain factory. With one, the topic is built holding the
        // value as unpublished, to be logged and published by bindTopicAsync.
        if (value == null) {
            return plainTopicFactory(specification, operationType, isReplicated);
        }
        final TopicState initialState = TopicState.initialTopicState(
                operationType, specification.getType(), isReplicated);
        return (topicId, path, removalMonitor) -> topicFactory.newTopicWithUnpublishedValue(
                topicId, path, initialState, isReplicated, specification, removalMonitor, value);
    }

    @SuppressWarnings("PMD.IdenticalCatchBranches")
    private UniversalTopic createTopicAndReplaceNode(
            OperationType operationType,
            PlainTopicFactory factory,
            TopicNode node,
            TopicRemovalDetails removalDetails)
            throws TopicAddException {
        final UniversalTopic topic;
        // An IdentifiedTopicNodeImpl already carries a topic id, so the new topic takes over that
        // id and its potential-session-path flag. Any other node at the path gets a fresh id from
        // the generator.
        if (node instanceof IdentifiedTopicNodeImpl) {
            final IdentifiedTopicNodeImpl identifiedTopicNode = (IdentifiedTopicNodeImpl) node;
            topic = factory.newTopic(
                    identifiedTopicNode.getTopicId(), node.getPath(), removalDetails.createMonitor());
            topic.setIsPotentialSessionPath(identifiedTopicNode.isPotentialSessionPath());
        }
        else {
            topic = factory.newTopic(topicIdGenerator.nextTopicId(), node.getPath(), removalDetails.createMonitor());
        }
        // The mutation swaps the old node for the new topic. bindTopic runs it only after the
        // licence check and the recovery log entry have succeeded.
        bindTopic(operationType, removalDetails, t -> replace(node, t), topic);
        return topic;
    }

    private UniversalTopic createTopicAndNodes(String path,
            OperationType operationType,
            PlainTopicFactory factory,
            TopicRemovalDetails removalDetails)
            throws TopicAddException {
        // findParent runs before an id is taken, so an invalid path fails without consuming an id
        // or building a topic. The pair holds the nearest existing ancestor and the missing
        // intermediate paths.
        final Pair<TopicTreeNode, Queue<String>> nodeAndPaths = findParent(path);
        final UniversalTopic topic = factory.newTopic(
                topicIdGenerator.nextTopicId(), path, removalDetails.createMonitor());
        // The tree is changed only inside bindTopic. The caller holds theTopicsLock throughout, so
        // the ancestor found above is still in place when the mutation runs.
        bindTopic(operationType, removalDetails, t -> addTopicToTree(nodeAndPaths, t), topic);
        return topic;
    }

    private void bindTopic(
            OperationType operationType, TopicRemovalDetails removalDetails, Consumer<Topic> mutation,
            final UniversalTopic topic)
            throws TopicAddLicenseLimitException {
        // A licence refusal is raised before the topic is logged or placed, so a refused add
        // leaves the tree untouched.
        if (!checkTopicCanBeAdded(operationType)) {
            throw new TopicAddLicenseLimitException();
        }
        // A topic built for the synchronous path never holds a pre-commit value, because
        // recoveryLogger.addTopic receives no value to record.
        assert valueToLogIsNull(topic) : topic;
        // The add is recorded synchronously, before the topic enters the tree or is broadcast.
        recoveryLogger.addTopic(operationType, topic);

        // The tree change, the multiplexer broadcast and view monitoring happen together under the
        // topic's own lock, while the caller also holds theTopicsLock.
        synchronized (topic.lock()) {
            mutation.accept(topic);
            notifyAddOrAttach(topic);
            topicViewEvaluation.monitorLocalTopic(topic);
        }
        // Marking session paths and evaluating selections come after the topic lock is released
        // but still under theTopicsLock, which markPotentialSessionPath asserts.
        markPotentialSessionPathsAndEvaluateSelections(topic);
        // Registration with the removal manager comes last, once the topic is in the tree and
        // announced.
        removalDetails.addToRemovalManager(topicRemovalManager, topic);
    }

    /**
     * Used only by the assertion in bindTopic. It reads the value under the topic lock so that the
     * read is consistent with other holders of that lock.
     */
    private static boolean valueToLogIsNull(final UniversalTopic topic) {
        boolean isNull;
        synchronized (topic.lock()) {
            isNull = topic.getPreCommitBinaryValue() == null;
        }
        return isNull;
    }

    private CompletionStage<UniversalTopic> createTopicAndReplaceNodeAsync(
            OperationType operationType,
            PlainTopicFactory factory,
            TopicNode node,
            TopicRemovalDetails removalDetails,
            IBytes initialValue) {
        // Mirrors createTopicAndReplaceNode, except that a specification failure becomes a failed
        // stage instead of a thrown exception.
        final UniversalTopic topic;
        try {
            if (node instanceof IdentifiedTopicNodeImpl) {
                final IdentifiedTopicNodeImpl identifiedTopicNode = (IdentifiedTopicNodeImpl) node;
                topic = factory.newTopic(
                        identifiedTopicNode.getTopicId(), node.getPath(), removalDetails.createMonitor());
                topic.setIsPotentialSessionPath(identifiedTopicNode.isPotentialSessionPath());
            }
            else {
                topic = factory.newTopic(topicIdGenerator.nextTopicId(), node.getPath(),
                        removalDetails.createMonitor());
            }
        }
        catch (TopicAddSpecificationException e) {
            return e.toApiFailedFuture();
        }
        // The stage yields the new topic once the binding stage completes, and fails if that stage
        // fails.
        return bindTopicAsync(
                operationType, removalDetails, t -> replace(node, t), topic, initialValue)
                .thenApply(x -> topic);
    }

    private CompletionStage<UniversalTopic> createTopicAndNodesAsync(
            String path,
            OperationType operationType,
            PlainTopicFactory factory,
            TopicRemovalDetails removalDetails,
            IBytes initialValue) {
        // An invalid path from findParent and a specification failure from the factory both become
        // failed stages carrying the matching API exception.
        try {
            final Pair<TopicTreeNode, Queue<String>> nodeAndPaths = findParent(path);
            final UniversalTopic topic = factory.newTopic(
                    topicIdGenerator.nextTopicId(), path, removalDetails.createMonitor());
            return bindTopicAsync(
                    operationType, removalDetails, t -> addTopicToTree(nodeAndPaths, t), topic, initialValue)
                    .thenApply(x -> topic);
        }
        catch (TopicAddSpecificationException | TopicAddInvalidPathException e) {
            return e.toApiFailedFuture();
        }
    }

    private CompletionStage<?> bindTopicAsync(
            OperationType operationType,
            TopicRemovalDetails removalDetails,
            Consumer<Topic> mutation,
            final UniversalTopic topic,
            IBytes initialValue) {
        // A licence refusal is returned as a failed stage before the topic is placed or logged.
        if (!checkTopicCanBeAdded(operationType)) {
            return new TopicAddLicenseLimitException().toApiFailedFuture();
        }

        // Only an add that carries a value needs update permission. The check throws
        // AccessDeniedException directly, instead of failing the returned stage.
        if (initialValue != null) {
            requireUpdatePermission(topic);
        }
        synchronized (topic.lock()) {
            // Unlike bindTopic, the topic is placed in the tree before the add is logged. Its
            // announcement is deferred to afterAction.
            mutation.accept(topic);

            // A value already held by the topic wins over the supplied one. With initialValue V
            // and no pre-commit value, V is published but nothing is logged as the value; with
            // pre-commit value P, P is both logged and published and V is ignored.
            final IBytes initialValueToLog = topic.getPreCommitBinaryValue();
            final IBytes valueToPublish = initialValueToLog != null ? initialValueToLog : initialValue;
            Runnable afterAction;
            // Three follow-ups are possible: no value announces the topic only, a non-retaining
            // topic announces and then publishes the value once, and a retaining topic is
            // announced together with its stored value.
            if (topic.isNullValue(valueToPublish)) {
                // No value to publish
                afterAction = () -> {
                    notifyAddOrAttach(topic);
                    onAddTopicLogged(topic, removalDetails);
                };
            }
            else {
                // A topic that does not retain values is announced first and only then stores and
                // publishes its initial value, under its lock, so subscribers can receive that
                // single publication.
                if (!topic.getTopicSpecification().retainsValue()) {
                    // The topic does not retain its value, so it is published once added
                    afterAction = () -> {
                        notifyAddOrAttach(topic);
                        onAddTopicLogged(topic, removalDetails);
                        synchronized (topic.lock()) {
                            topic.storeInitialValue(operationType, valueToPublish);
                            topic.publishInitialStatelessValue(valueToPublish);
                        }
                    };
                }
                else {
                    // For a retaining topic, the metrics, replication mode and parent paths are
                    // gathered exactly as in notifyAddOrAttach. They are sent with a load message
                    // factory so that multiplexers receive the topic and its value together.
                    afterAction = () -> {
                        final Replicate replicate = calculateReplicate(topic);
                        final TopicMetrics metrics = topicMetricsSource.metricsFor(topic);
                        topic.initialiseTopicMetrics(metrics);

                        final LoadMessageFactory loadMessageFactory =
                                topic.storeInitialValue(operationType, valueToPublish);
                        final List<String> topicParents = pathsToClosestTopicParent(topic);
                        topic.setTopicViewReady();
                        multiplexerManager.broadcast((ServerMultiplexerState state) ->
                                state.addTopic(
                                        topic,
                                        metrics,
                                        topicParents,
                                        replicate,
                                        loadMessageFactory));

                        onAddTopicLogged(topic, removalDetails);
                    };
                }
            }
            // The recovery logger receives the value to log, which may be null, and the follow-up
            // action. Its stage is returned to the caller as the binding result.
            return recoveryLogger.addTopicAsync(operationType, topic, initialValueToLog, afterAction);
        }
    }

    private void onAddTopicLogged(final UniversalTopic topic, TopicRemovalDetails removalDetails) {
        // Takes theTopicsLock itself, because session path marking changes the tree and asserts
        // that the lock is held. It is a reentrant lock, so this also works when the caller
        // already holds it.
        theTopicsLock.lock();
        try {
            topicViewEvaluation.monitorLocalTopic(topic);
            markPotentialSessionPathsAndEvaluateSelections(topic);
        }
        finally {
            theTopicsLock.unlock();
        }
        // Registration with the removal manager is done after the lock is released.
        removalDetails.addToRemovalManager(topicRemovalManager, topic);
    }

    protected static final void changeTopicState(
            UniversalTopic topic, final TopicState oldState, final TopicState nextState) {
        // The topic must not be removed. assertAndSetState checks that the topic is still in
        // oldState as it switches to nextState.
        assert !topic.isRemoved() : topic;
        LOG.trace("promote({}, {}, {})", topic, oldState, nextState);
        topic.assertAndSetState(oldState, nextState);
    }

    /**
     * Promotes a reused topic to its next state and logs the change.
     */
    private CompletionStage<?> logReusedTopicPromotionAsync(OperationType operationType, UniversalTopic topic,
            TopicState oldState, TopicState nextState, TopicRemovalDetails removalDetails) {
        // The state changes before the log record is written, so the topic is already promoted
        // when the returned stage completes.
        changeTopicState(topic, oldState, nextState);
        // Only a promotion to FANOUT registers the topic with the removal manager here. Other
        // promotions leave removal handling as it was.
        if (nextState == TopicState.FANOUT) {
            removalDetails.addToRemovalManager(topicRemovalManager, topic);
        }
        // The multiplexer notification is built from the topic's new state, so it is created only
        // after changeTopicState. The recovery logger receives it with the mapping record.
        return recoveryLogger.addMappingRecord(operationType, oldState, topic,
                notifyMultiplexerOfPromotion(topic, oldState));
    }

    private Runnable notifyMultiplexerOfPromotion(UniversalTopic topic, final TopicState oldState) {
        // Replication is switched on when a replicated topic moves into an origin state from a
        // non-origin one, and off in the opposite case. For example, REPLICA to CLUSTER enables
        // it, APPLICATION to CLUSTER does nothing, and an unreplicated topic never triggers
        // either.
        final TopicState newState = topic.getTopicState();
        if (topic.isReplicated()) {
            if (isOrigin(newState)) {
                if (!isOrigin(oldState)) {
                    return () -> multiplexerManager.broadcast(state -> state.enableReplication(topic));
                }
            }
            else {
                if (isOrigin(oldState)) {
                    return () -> multiplexerManager.broadcast(state -> state.disableReplication(topic));
                }
            }
        }
        return () -> {
        };
    }

    private static boolean isOrigin(TopicState state) {
        // CLUSTER and APPLICATION are the origin states. calculateReplicate maps both to
        // Replicate.ORIGIN.
        return state == TopicState.CLUSTER || state == TopicState.APPLICATION;
    }

    private ReferenceTopic createReferenceTopic(
            final TopicNode existingNode, String path, ReferenceSource matchedTopic, TopicState initialState,
            final TopicSpecification specification, TopicViewModel topicView, IBytes initialValue)
            throws TopicAddSpecificationException {
        ReferenceTopic topic;
        // As with plain topics, an identified node at the path passes its id and session-path flag
        // to the new reference topic. Otherwise a fresh id is taken.
        if (existingNode instanceof IdentifiedTopicNodeImpl) {
            final IdentifiedTopicNodeImpl identifiedTopicNode = (IdentifiedTopicNodeImpl) existingNode;
            topic = topicFactory.newReferenceTopic(
                    identifiedTopicNode.getTopicId(), path, matchedTopic, initialState, specification, topicView);
            topic.setIsPotentialSessionPath(identifiedTopicNode.isPotentialSessionPath());
        }
        else {
            topic = topicFactory.newReferenceTopic(
                    topicIdGenerator.nextTopicId(), path, matchedTopic, initialState, specification, topicView);
        }
        // When both the reference topic and its source are time series, every event of the
        // reference's value topic is copied in. A time series reference over a non-time-series
        // source is seeded from the single initial value, attributed to the view's principal.
        if (topic instanceof TimeSeriesSource) {
            if (matchedTopic instanceof TimeSeriesSource) {
                ((TimeSeriesSource) topic.getValueTopic()).allEvents().forEach(topic::initialiseValue);
            }
            else {
                ((DerivedTimeSeriesReferenceTopic) topic)
                        .initialiseFromValue(topicView.getAuthenticatedPrincipal().getPrincipal(), initialValue);
            }
        }
        else {
            // A non-time-series reference topic simply takes the supplied initial value.
            topic.initialiseValue(initialValue);
        }
        return topic;
    }

    /**
     * Add the given topic to the topic tree and to the topic id index.
     *
     * @param nodeAndPaths  the parent node and the paths which need to be added
     * @param topic the topic to be added to the tree
     */
    private void addTopicToTree(final Pair<TopicTreeNode, Queue<String>> nodeAndPaths, final Topic topic) {
        // The topic goes into the path index through addTopicNodeToTree and also into the id
        // index, which getTopicById and getTopicForStream rely on.
        addTopicNodeToTree(nodeAndPaths, topic);
        topicTree.addTopicToIdIndex(topic);
    }

    /**
     * Add the given node to the topic tree, creating any missing path nodes.
     *
     * @param nodeAndPaths  the parent node and the paths which need to be added
     * @param topicNode the node to be added to the tree
     */
    private void addTopicNodeToTree(final Pair<TopicTreeNode, Queue<String>> nodeAndPaths, final TopicNode topicNode) {
        // The intermediate paths are ordered from the shallowest to the deepest. For parent "a"
        // and topic "a/b/c/d", findParent pushes "a/b/c" and then "a/b" onto the front of the
        // deque, so iteration creates "a/b" first and "a/b/c" second, each as a plain node.
        assertThreadHasTopicsLock();

        // Create path nodes
        TopicTreeNode nextParentNode = nodeAndPaths.getFirst();
        for (final String p : nodeAndPaths.getSecond()) {
            final TopicNode node = new TopicNodeImpl(p, theTopicContext);
            node.setParent(nextParentNode);
            nextParentNode.putChild(node);
            topicTree.addTopicNodeToIndex(node);
            nextParentNode = node;
        }

        // Add the node to the tree
        topicNode.setParent(nextParentNode);
        // nextParentNode is now either the existing ancestor or the deepest node just created.
        nextParentNode.putChild(topicNode);
        topicTree.addTopicNodeToIndex(topicNode);
    }

    private boolean checkTopicCanBeAdded(OperationType operationType) {
        // A limit of zero or less means no limit. For example, with limit 100 and 100 topics
        // counted, an APPLICATION add is refused and logged, while a REPLICA add still passes.
        final int limit = licence.getTopicLimit();
        if (limit > 0 && shouldEnforceTopicLimitFor(operationType) &&
                serverTopicCount.getTopicCount() >= limit) {
            LOG.error("LICENCE_TOPIC_SIZE_LIMIT_EXCEEDED", limit);
            return false;
        }

        return true;
    }

    private static boolean shouldEnforceTopicLimitFor(OperationType operationType) {
        // Application, fan-out and file-recovery adds count against the licence, whereas topic
        // view, cluster recovery and replica adds do not. Any other operation type, such as
        // TOPIC_VIEW_IMMEDIATE, throws IllegalArgumentException.
        switch (operationType) {
            case APPLICATION:
            case FANOUT:
            case FILE_RECOVERY:
                return true;
            case TOPIC_VIEW:
            case CLUSTER_RECOVERY:
            case REPLICA:
                return false;
            default:
                throw new IllegalArgumentException("Unexpected operation type: " + operationType);
        }
    }

    private Pair<TopicTreeNode, Queue<String>> findParent(final String path) throws TopicAddInvalidPathException {
        // Walks the path's prefixes from the longest to the shortest and stops at the first one
        // that is in the tree. For "a/b/c" with no nodes present, it checks "a/b" and then "a",
        // and returns the root with the queue ["a", "a/b"].
        final Deque<String> subPaths = new ArrayDeque<>();
        for (int i = next(path, path.length()); i != -1; i = next(path, i)) {
            final String subPath = path.substring(0, i);
            final TopicNode parent = topicTree.findDescendant(subPath);
            if (parent != null) {
                // Found the first parent in the tree
                return Pair.of(parent, subPaths);
            }
            // Add to the stack of paths we need to add
            subPaths.push(subPath);
        }
        // No prefix exists in the tree, so the root becomes the parent and every prefix is
        // created.
        return Pair.of(topicTree, subPaths);
    }

    private static int next(String path, int from) throws TopicAddInvalidPathException {
        // Returns the index of the last '/' before position from, or -1 when there is none. It
        // throws when from is 0 or the character just before from is '/'. So "a//b", "a/" and the
        // empty path are all rejected with an empty-part error.
        final int next = path.lastIndexOf('/', from - 1);
        if (from != 0 && next != (from - 1)) {
            return next;
        }
        throw new TopicAddInvalidPathException("Topic path '" + path + "' contains an empty part");
    }

    private void notifyAddOrAttach(UniversalTopic topic) {
        // Metrics, the parent paths and the replication mode are gathered before the broadcast.
        // The lambda then hands these same values to every multiplexer state.
        final TopicMetrics metrics = topicMetricsSource.metricsFor(topic);
        topic.initialiseTopicMetrics(metrics);
        final List<String> topicParents = pathsToClosestTopicParent(topic);
        final Replicate replicate = calculateReplicate(topic);
        // setTopicViewReady is called before the broadcast is issued.
        topic.setTopicViewReady();
        multiplexerManager.broadcast(state -> state.addTopic(topic, metrics, topicParents, replicate));
    }

    private void notifyAddOrAttach(ReferenceTopic topic) {
        final TopicMetrics metrics = topicMetricsSource.metricsFor(topic);
        topic.initialiseTopicMetrics(metrics);
        final List<String> topicParents = pathsToClosestTopicParent(topic);
        final BroadcastMultiplexerEvent op;
        // Derived reference topics are sent with their load message factory and the removal
        // monitor of their underlying source. Plain reference topics are sent with their source
        // topic.
        if (topic instanceof DerivedReferenceTopic) {
            op = addMultiplexerDerivedTopic((DerivedReferenceTopic) topic, metrics, topicParents);
        }
        else {
            op = addMultiplexerReferenceTopic(topic, metrics, topicParents);
        }
        multiplexerManager.broadcast(op);
    }

    private static BroadcastMultiplexerEvent addMultiplexerReferenceTopic(
            final ReferenceTopic referenceTopic,
            final TopicMetrics metrics,
            final List<String> topicParents) {
        // The cast to SourceTopic happens here, when the event is built, rather than inside each
        // multiplexer state.
        SourceTopic sourceTopic = (SourceTopic) referenceTopic.getValueTopic();
        return state -> state.addReferenceTopic(referenceTopic, sourceTopic, metrics, topicParents);
    }

    private BroadcastMultiplexerEvent addMultiplexerDerivedTopic(
            final DerivedReferenceTopic referenceTopic,
            final TopicMetrics metrics,
            final List<String> topicParents) {
        // Follows the chain of references to the underlying remote or universal topic, whose
        // removal monitor is passed to the multiplexers.
        final BasicTopic subscriberCounter = resolveSubscriberCounter(referenceTopic.getMatchedTopic());
        // The load message factory is read once and shared by every multiplexer state.
        final LoadMessageFactory loadMessagesFactory = referenceTopic.getLoadMessagesFactory();
        return state -> state.addDerivedTopic(
                referenceTopic,
                subscriberCounter.getTopicRemovalMonitor(),
                metrics,
                topicParents,
                loadMessagesFactory);
    }

    private ReferenceSource resolveSubscriberCounter(ReferenceSource valueTopic) {
        // Remote and universal topics end the chain. Any other source is cast to ReferenceTopic
        // and followed to its value topic, so a derived topic over a reference over a universal
        // topic resolves to the universal topic.
        if (valueTopic instanceof RemoteTopic || valueTopic instanceof UniversalTopic) {
            return valueTopic;
        }
        return resolveSubscriberCounter(((ReferenceTopic) valueTopic).getValueTopic());
    }

    private static List<String> pathsToClosestTopicParent(TopicNode baseNode) {
        // Collects ancestor paths from the nearest up to and including the first ancestor that is
        // a topic, stopping early at the tree root. With topic "a", plain node "a/b" and new topic
        // "a/b/c", it returns ["a/b", "a"]; a child of the root gets an empty list.
        List<String> paths = new ArrayList<>();
        TopicTreeNode nextParentNode = baseNode.getParent();
        while (nextParentNode instanceof TopicNode) {
            TopicNode nextParentTopicNode = (TopicNode) nextParentNode;
            paths.add(nextParentTopicNode.getPath());
            // Stop when we reach a Topic
            if (nextParentTopicNode instanceof Topic) {
                break;
            }
            nextParentNode = nextParentNode.getParent();
        }
        return paths;
    }

    @Override
    public CompletionStage<Pair<UniversalTopic, TopicControl.AddTopicResult>> addTopicAsync(
            String path,
            OperationType operationType,
            TopicSpecification specification,
            UpdateConstraint constraint,
            IBytes initialValue) {
        // The public entry never marks the topic as replicated.
        return addTopicAsync(path, operationType, specification, constraint, initialValue, false);
    }

    protected final CompletionStage<Pair<UniversalTopic, TopicControl.AddTopicResult>> addTopicAsync(String path,
            OperationType operationType,
            TopicSpecification specification,
            UpdateConstraint constraint,
            IBytes value,
            boolean isReplicated) {
        // The inner addTopicAsync takes the value before the constraint, so the arguments are
        // reordered here. The result is logged at debug level when it completes.
        return withDebugLogging(
                "addAndSetTopic",
                addTopicAsync(path, operationType, specification, value, constraint, isReplicated));
    }

    @Override
    public CompletionStage<UpdateStreamAddTopicResponse> addTopicAndCreateUpdateStream(
            String topicPath,
            TopicSpecification specification,
            UpdateConstraint constraint,
            IBytes initialValue) {
        // -1 is passed for both the partition and the generation of the new update stream, and the
        // topic is not replicated.
        return addTopicAndCreateUpdateStream(topicPath, specification, constraint, initialValue, false, -1, -1);
    }

    @SuppressWarnings("checkstyle:MagicNumber")
    protected final CompletionStage<UpdateStreamAddTopicResponse> addTopicAndCreateUpdateStream(String path,
            TopicSpecification specification,
            UpdateConstraint constraint,
            IBytes initialValue,
            boolean isReplicated,
            int partition,
            int generation) {
        return withDebugLogging(
                "addTopicAndCreateUpdateStream",
                addTopicAsync(
                        path,
                        OperationType.APPLICATION,
                        specification,
                        initialValue,
                        constraint,
                        isReplicated)
                        .thenApply(addResult -> {
                            // A stream is created whether the topic was just created or already
                            // existed. A failed add skips this step and fails the returned stage.
                            UniversalTopic topic = addResult.getFirst();
                            // The stream id carries the topic id, which getTopicForStream later
                            // uses to find the topic again.
                            final UpdateStreamId streamId = topic.createUpdateStream(partition, generation);
                            InternalTopicSpecification<?> topicSpecification = topic.getTopicSpecification();
                            // The response reports whether the topic retains values and whether
                            // conflation is anything other than OFF.
                            return new UpdateStreamAddTopicResponse(
                                    convertAddTopicResult(addResult.getSecond()),
                                    streamId,
                                    topicSpecification.retainsValue(),
                                    topicSpecification.getConflationPolicy() !=
                                            InternalTopicSpecification.ConflationPolicy.OFF);
                        }));
    }

    private static TopicCreationResult convertAddTopicResult(TopicControl.AddTopicResult added) {
        // Any result other than CREATED is reported as EXISTS.
        return added == TopicControl.AddTopicResult.CREATED ? TopicCreationResult.CREATED
                : TopicCreationResult.EXISTS;
    }

    private Pair<UniversalTopic, TopicControl.AddTopicResult> addTopic(
            @PathPermissions(PathPermission.MODIFY_TOPIC) String path,
            OperationType operationType,
            TopicSpecification suppliedSpecification,
            boolean isReplicated,
            RemoteTopicOrigin remoteTopicOrigin)
            throws TopicAddException, AccessDeniedException {
        // The MODIFY_TOPIC check on the path is the only permission check on this path. Reuse
        // below runs with PermissionChecker.NULL_CHECK, although checkReuseTopicPermissions still
        // applies its own checks.
        AccessControl.check(MODIFY_TOPIC_ANNOTATION_PERMISSIONS, path);
        final TopicSpecification specification = modifySpecification(suppliedSpecification);
        // Removal details are parsed before the lock is taken, so a bad REMOVAL value fails
        // without touching the tree.
        final TopicRemovalDetails removalDetails =
                getTopicRemovalDetails(path, specification.getProperties(), remoteTopicOrigin);
        // Need to add a topic
        theTopicsLock.lock();
        try {
            // The node at the path may be a topic, a plain or identified placeholder node, or
            // absent. Each case leads to a different way of placing the new topic.
            TopicNode existingNode = topicTree.findDescendant(path);
            if (existingNode instanceof Topic) {
                // Topic already exists
                final Topic existingTopic = (Topic) existingNode;
                // Reuse here is unconstrained and carries no initial value.
                final Pair<Boolean, CompletionStage<?>> reuseExistingTopic =
                        reuseExistingTopicAsync(
                                path,
                                existingTopic,
                                operationType,
                                specification,
                                isReplicated,
                                Unconstrained.get(),
                                removalDetails,
                                PermissionChecker.NULL_CHECK,
                                null);

                // Blocks while holding theTopicsLock until any promotion or removal has been
                // logged. A cluster repartition failure surfaces here as
                // NotPartitionOwnerException.
                waitForLogging(reuseExistingTopic.getSecond());
                // A kept topic is returned as EXISTS with no new topic built.
                if (reuseExistingTopic.getFirst()) {
                    return Pair.of((UniversalTopic) existingTopic, TopicControl.AddTopicResult.EXISTS);
                }
                // The existing topic was removed, so the path is looked up again. Removal may have
                // left an identified or plain node there, or nothing at all.
                existingNode = topicTree.findDescendant(path);
            }

            // The factory is built after the reuse decision, so a reused topic never needs one.
            final PlainTopicFactory factory = plainTopicFactory(specification, operationType, isReplicated);

            final UniversalTopic newTopic;
            // A leftover node is replaced in place, and its id is kept if it is identified.
            // Otherwise the missing ancestors are created along with the topic.
            if (existingNode != null) {
                newTopic = createTopicAndReplaceNode(operationType, factory, existingNode, removalDetails);
            }
            else {
                newTopic = createTopicAndNodes(path, operationType, factory, removalDetails);
            }
            return Pair.of(newTopic, TopicControl.AddTopicResult.CREATED);
        }
        catch (NotPartitionOwnerException e) {
            // Raised by waitForLogging when the logged change fails because of cluster
            // repartitioning.
            throw new TopicAddClusterRepartitionException(path);
        }
        finally {
            theTopicsLock.unlock();
        }
    }

    /**
     * Raw-typed set used by AccessControl.check in addTopic. It holds the same permission as
     * MODIFY_TOPIC_PERMISSIONS.
     */
    private static final ImmutableEnumSet MODIFY_TOPIC_ANNOTATION_PERMISSIONS =
            ImmutableEnumSet.of(PathPermission.MODIFY_TOPIC);

    /**
     * Attempts to reuse the topic that already exists at the path.
     * <p>
     * The topic is reused if its specification matches the new specification
     * and its state either stays the same or can be promoted. Otherwise the
     * existing topic is removed so that it can be replaced.
     *
     * @return a pair of {@code true} if the existing topic was reused or
     *         {@code false} if it was removed, combined with a future that
     *         completes when the change has been logged
     * @throws TopicAddException if the existing topic cannot be replaced or
     *                           the constraint is not satisfied
     */
    private Pair<Boolean, CompletionStage<?>> reuseExistingTopicAsync(
            final String path,
            final Topic existingTopic,
            final OperationType operationType,
            final TopicSpecification specification,
            final boolean isReplicated,
            final UpdateConstraint constraint,
            final TopicRemovalDetails removalDetails,
            final PermissionChecker permissionChecker,
            final IBytes initialValue)
            throws TopicAddException {
        // Every decision is made under the existing topic's lock, so its specification and state
        // cannot change between the checks and the promotion or removal.
        synchronized (existingTopic.lock()) {
            final boolean specificationIsUnchanged = existingTopic.getTopicSpecification().equals(specification);
            // These checks always run, even with NULL_CHECK: update permission when the
            // specification is the same, and modify permission on the path when it differs.
            checkReuseTopicPermissions(existingTopic, specificationIsUnchanged);
            final TopicState currentState = existingTopic.getTopicState();
            // A null next state means that this operation may never take over a topic in the
            // current state.
            final TopicState nextState = currentState.nextOnAddExists(operationType, specification.getType(),
                    isReplicated);
            if (nextState == null) {
                // The modify check comes before the incompatibility error, so a caller without
                // modify permission gets AccessDeniedException instead.
                permissionChecker.checkModifyPermission(path, theAuthorisation);
                throw new TopicAddExistsIncompatibleException("Topic " + path + " in state " +
                        currentState + " cannot be replaced by " + operationType);
            }
            final InternalTopicSpecification<?> existingSpecification = existingTopic.getTopicSpecification();
            // The same specification can mean the topic is kept as it is, kept with a promoted
            // state, or replaced. A different specification can only mean replacement.
            if (existingSpecification.equals(specification)) {
                final UniversalTopic universalTopic = (UniversalTopic) existingTopic;
                // Same specification and same state: the topic is kept after the update-permission
                // and constraint checks, and nothing needs logging.
                if (currentState == nextState) {
                    // All cases check permissions
                    permissionChecker.checkUpdatePermission(existingTopic, theAuthorisation);
                    checkConstraints(path, constraint, universalTopic);
                    return Pair.of(Boolean.TRUE, CompletableFuture.completedFuture(null));
                }
                else if (canPromoteAndReuse(universalTopic, nextState, initialValue)) {
                    permissionChecker.checkUpdatePermission(existingTopic, theAuthorisation);
                    checkConstraints(path, constraint, universalTopic);
                    if (universalTopic.isReplicated() && operationType == OperationType.CLUSTER_RECOVERY) {
                        universalTopic.rollbackUncommittedUpdates();
                    }
                    final CompletionStage<?> logResult =
                            logReusedTopicPromotionAsync(operationType, universalTopic, currentState, nextState,
                                    removalDetails);
                    return Pair.of(Boolean.TRUE, logResult);
                }
                // The topic cannot be promoted, so it is replaced. Replacing needs modify
                // permission, and the constraint is evaluated as if no topic existed.
                permissionChecker.checkModifyPermission(path, theAuthorisation);
                // Passing null evaluates the constraint against an absent topic, because the
                // caller is in effect creating a new one.
                checkConstraints(path, constraint, null);
            }
            else {
                permissionChecker.checkModifyPermission(path, theAuthorisation);
                checkConstraints(path, constraint, null);
                // Whether a topic with a different specification may be replaced depends on alert
                // topics, the state change and the operation type, as worked out in canReplace.
                if (!canReplace(path, currentState, nextState, operationType, specification, existingSpecification)) {
                    throwTopicExistsMismatchException(
                            existingSpecification, specification, path, currentState);
                }
            }
            // Removal goes through canRemove, which may refuse it. isRemoved is therefore checked
            // afterwards, and a refused removal is reported as a mismatch.
            final CompletionStage<?> logResult = removeExistingTopicAsync(existingTopic, operationType);
            // false tells the caller to place a new topic. The stage completes when the removal
            // has been logged.
            if (existingTopic.isRemoved()) {
                return Pair.of(Boolean.FALSE, logResult);
            }
            // Reached when the state rules or the caller's permissions kept the existing topic in
            // place.
            throw new TopicAddExistsMismatchException(
                    "Topic '" + path + " already exists with a different specification in state " + currentState);
        }
    }

    private static boolean canPromoteAndReuse(
            UniversalTopic existingTopic, TopicState nextState, IBytes initialValue) {
        // The && binds tighter than the ||. Any state other than FILE_BLOCKED can be promoted in
        // place; a FILE_BLOCKED topic only if it is not a time series and either moves to
        // APPLICATION, receives a new value, or holds no pre-commit value.
        return existingTopic.getTopicState() != TopicState.FILE_BLOCKED ||
                existingTopic.getTopicType() != TopicType.TIME_SERIES &&
                (nextState == TopicState.APPLICATION ||
                 initialValue != null ||
                 existingTopic.getPreCommitBinaryValue() == null);
    }

    private static boolean canReplace(String path, TopicState currentState, TopicState nextState,
            OperationType operationType, TopicSpecification newSpecification,
            InternalTopicSpecification<?> existingSpecification) {
        // An existing metric alert topic, marked by the _ALERT property in its specification,
        // always gives way to the new topic, with a warning logged.
        if (existingSpecification.isAlertTopic()) {
            LOG.warn("Metric alert topic at path {} was replaced by operation {}", path, operationType);
            return true;
        }
        // A new alert topic never displaces an ordinary topic with a different specification.
        if (isAlertTopic(newSpecification)) {
            return false;
        }

        // Replacement is allowed when the state changes or the operation is not APPLICATION. For
        // example, an APPLICATION add with a different specification over a topic already in
        // APPLICATION state keeps the state and is refused.
        return currentState != nextState || operationType != OperationType.APPLICATION;
    }

    private static boolean isAlertTopic(TopicSpecification specification) {
        // A specification is an alert topic when its properties contain the _ALERT key, whatever
        // its value.
        return specification.getProperties().containsKey("_ALERT");
    }

    private static void throwTopicExistsMismatchException(
            InternalTopicSpecification<?> existingSpecification, TopicSpecification newSpecification,
            String path, TopicState currentState)
            throws TopicAddExistsMismatchException {
        // When the specifications differ only by creator, a warning is logged and the error names
        // the different creator instead of a different specification.
        if (existingSpecification.equalsIgnoringCreator(newSpecification)) {
            LOG.warn("TOPIC_EXISTS_WITH_DIFFERENT_CREATOR", path);
            throw new TopicAddExistsMismatchException(
                    "Topic '" + path + "' owned by " + currentState + " already exists with a " +
                            "different creator");
        }
        throw new TopicAddExistsMismatchException(
                "Topic '" + path + "' owned by " + currentState + " already exists with a " +
                        "different specification");

    }

    private CompletionStage<?> removeExistingTopicAsync(final Topic topic, OperationType operationType) {
        // Reference topics are removed synchronously through the reference path, so a completed
        // stage is returned.
        assertThreadHasTopicsLock();
        if (topic instanceof ReferenceTopic) {
            removeExistingReferenceTopic((ReferenceTopic) topic);
            return CompletableFuture.completedFuture(null);
        }
        // Session paths are not updated and views are not reevaluated here, because the caller is
        // about to put a new topic at the same path.
        return removeTopicAsync(topic, operationType, false, false);
    }

    private void checkReuseTopicPermissions(final Topic existingTopic, final boolean specificationIsUnchanged) {
        // Keeping the same specification only needs update permission, either as owner or by path.
        // Changing the specification needs modify permission on the path.
        if (specificationIsUnchanged) {
            // if the specification matches
            requireUpdatePermission(existingTopic);
        }
        else {
            // If the specification does not match the caller requires
            // full modification permissions
            requireModifyPermission(existingTopic.getPath());
        }
    }

    private void checkConstraints(
            String path, final UpdateConstraint constraint, UniversalTopic universalTopic)
            throws TopicAddConstraintFailureException {
        // A null topic makes the evaluator judge the constraint as though nothing exists at the
        // path.
        if (!constraintEvaluator.isSatisfied(constraint, universalTopic)) {
            throw new TopicAddConstraintFailureException(constraint, path);
        }
    }

    private CompletionStage<Pair<UniversalTopic, TopicControl.AddTopicResult>> addTopicAsync(String path,
            OperationType operationType,
            TopicSpecification suppliedSpecification,
            IBytes initialValue,
            UpdateConstraint constraint,
            boolean isReplicated) {
        // Parsing errors in the removal policy become a failed stage before theTopicsLock is
        // taken.
        final TopicSpecification specification = modifySpecification(suppliedSpecification);
        final TopicRemovalDetails removalDetails;
        try {
            removalDetails = getTopicRemovalDetails(path, specification.getProperties(), null);
        }
        catch (TopicAddSpecificationException e) {
            return e.toApiFailedFuture();
        }
        // The lock is held only while the tree is being changed. The returned stage may complete
        // after it is released.
        theTopicsLock.lock();
        try {
            TopicNode existingNode = topicTree.findDescendant(path);

            final CompletionStage<?> removeLogResult;
            if (existingNode instanceof Topic) {
                // Topic already exists
                final Topic existingTopic = (Topic) existingNode;
                try {
                    // Here the full PermissionChecker.PERMISSION_CHECK applies, and the constraint
                    // and initial value are taken into account.
                    final Pair<Boolean, CompletionStage<?>> reuseResult =
                            reuseExistingTopicAsync(
                                    path,
                                    existingTopic,
                                    operationType,
                                    specification,
                                    isReplicated,
                                    constraint,
                                    removalDetails,
                                    PermissionChecker.PERMISSION_CHECK,
                                    initialValue);
                    // A kept topic completes only when both the promotion log and the optional
                    // value update have completed, and is reported as EXISTS.
                    if (reuseResult.getFirst()) {
                        final UniversalTopic universalTopic = (UniversalTopic) existingTopic;
                        // Unlike addTopic, nothing blocks here: the logging stage is combined with
                        // the value update instead of being waited for.
                        return reuseResult.getSecond()
                                .thenCombine(
                                        maybeSetValue(operationType, universalTopic, initialValue),
                                        (x, y) -> Pair.of(universalTopic, TopicControl.AddTopicResult.EXISTS));
                    }
                    // The old topic is gone. Its removal log stage is combined with the new
                    // topic's stage below, so the add completes after both.
                    removeLogResult = reuseResult.getSecond();
                }
                catch (TopicAddException e) {
                    // Reuse failures such as mismatched specifications, failed constraints or
                    // permission errors become failed stages.
                    return e.toApiFailedFuture();
                }
                // The path is looked up again, as in addTopic, because the removal may have left a
                // placeholder node there.
                existingNode = topicTree.findDescendant(path);
            }
            else {
                // Throws AccessDeniedException directly rather than failing the stage, unlike the
                // other failures in this method.
                if (!theAuthorisation.hasPathAccess(CurrentPrincipal.currentPrincipal(),
                        MODIFY_TOPIC_PERMISSIONS, path)) {
                    throw new AccessDeniedException(path);
                }
                // No topic exists, so the constraint is checked against an absent topic.
                if (!constraintEvaluator.isSatisfied(constraint, null)) {
                    return new TopicAddConstraintFailureException(constraint, path).toApiFailedFuture();
                }
                removeLogResult = CompletableFuture.completedFuture(null);
            }

            // Applies to both branches, so a caller who replaced an existing topic must also hold
            // modify permission on the path.
            requireModifyPermission(path);

            // The initial value goes into the factory, so the new topic holds it as unpublished
            // until bindTopicAsync logs and publishes it.
            final PlainTopicFactory factory =
                    plainTopicFactory(specification, operationType, isReplicated, initialValue);

            final CompletionStage<UniversalTopic> newTopic;
            if (existingNode != null) {
                newTopic = createTopicAndReplaceNodeAsync(
                        operationType, factory, existingNode, removalDetails, initialValue);
            }
            else {
                newTopic = createTopicAndNodesAsync(path, operationType, factory, removalDetails, initialValue);
            }
            // The result becomes CREATED only when both the removal of any old topic and the
            // creation of the new one have completed.
            return removeLogResult.thenCombine(newTopic,
                    (x, t) -> Pair.of(t, TopicControl.AddTopicResult.CREATED));
        }
        finally {
            theTopicsLock.unlock();
        }
    }

    private CompletionStage<?> maybeSetValue(
            OperationType operationType, final UniversalTopic universalTopic, IBytes value) {
        // Setting a value on a kept topic needs update permission. Without a value, an already
        // completed stage is returned.
        if (value != null) {
            requireUpdatePermission(universalTopic);
            return universalTopic.setAsync(operationType, value);
        }
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletionStage<TimeSeries.EventMetadata> append(
            TimeSeriesTopic topic, String principal, DataType<?> dataType, IBytes value) {
        // Both append methods pass the call straight to the time series topic.
        return topic.append(principal, dataType, value);
    }

    @Override
    public CompletionStage<TimeSeries.EventMetadata> append(
            TimeSeriesTopic topic, String principal, DataType<?> dataType, IBytes value, long timestamp) {
        return topic.append(principal, dataType, value, timestamp);
    }

    @Override
    public CompletionStage<TimeSeries.EventMetadata> edit(
            TimeSeriesTopic topic,
            String principal,
            DataType<?> dataType,
            IBytes value,
            long originalSequence,
            Consumer<TimeSeries.EventMetadata> authorisation) {
        // The authorisation consumer is passed through to the topic, which is given the original
        // event's metadata.
        return topic.edit(principal, dataType, value, originalSequence, authorisation);
    }

    @Override
    public CompletionStage<Void> isUpdateStreamValid(UpdateStreamId updateStreamId) {
        // The stream id carries the topic id. A topic that has since been removed is no longer in
        // the id index, so the lookup returns null.
        Topic internalTopic = getTopicForStream(updateStreamId);
        if (internalTopic == null) {
            return CompletableFutures.failedFuture(new NoSuchTopicException("The topic has been removed"));
        }
        else if (internalTopic instanceof UniversalTopic) {
            // A universal topic checks whether this stream is still the current one. Another
            // stream, or an update made outside the stream, makes it invalid.
            if (((UniversalTopic) internalTopic).isStreamValid(updateStreamId)) {
                return CompletableFuture.completedFuture(null);
            }
            return CompletableFutures.failedFuture(new InvalidUpdateStreamException(
                    "The update stream has been invalidated by a non-stream update or the " +
                    "creation of a new update stream"));
        }
        else {
            return CompletableFutures.failedFuture(new IllegalStateException("Unexpected topic: " + internalTopic));
        }
    }


    @Override
    public CompletionStage<?> streamSetValue(UpdateStreamId expectedStreamId, IBytes byteValue) {
        // A failure to find the topic is reported as NoSuchTopicException in a failed stage, not
        // thrown.
        Topic internalTopic = getTopicForStream(expectedStreamId);
        if (internalTopic == null) {
            return CompletableFutures.failedFuture(new NoSuchTopicException("The topic has been removed"));
        }
        else if (internalTopic instanceof UniversalTopic) {
            return streamSetValue(
                    (UniversalTopic) internalTopic, OperationType.APPLICATION, expectedStreamId, byteValue);
        }
        else {
            return CompletableFutures.failedFuture(new IllegalStateException("Unexpected topic: " + internalTopic));
        }
    }

    private Topic getTopicForStream(UpdateStreamId expectedStreamId) {
        // The lookup goes only through the id index, so a topic id absent from that index yields
        // null.
        return topicTree.getTopicById(expectedStreamId.getTopicId());
    }

    private static CompletionStage<?> streamSetValue(
            @PathPermissions(value = PathPermission.UPDATE_TOPIC,
                    unless = "isTopicOwner(topic)") final UniversalTopic topic,
            final OperationType operationType, UpdateStreamId expectedStreamId, IBytes byteValue) {
        // The topic owner passes without UPDATE_TOPIC permission on the path. Anyone else needs
        // that permission.
        AccessControl.check(UPDATE_TOPIC_STREAM_SET_PERMISSIONS, topic, isTopicOwner(topic));
        return topic.internalStreamSetValue(operationType, expectedStreamId, byteValue);
    }

    private static final ImmutableEnumSet UPDATE_TOPIC_STREAM_SET_PERMISSIONS =
            ImmutableEnumSet.of(PathPermission.UPDATE_TOPIC);

    @Override
    public CompletionStage<?> streamApplyDelta(UpdateStreamId expectedStreamId, IBytes byteValue) {
        // Follows the same lookup and dispatch as streamSetValue, but applies a delta instead of a
        // full value.
        Topic internalTopic = getTopicForStream(expectedStreamId);
        if (internalTopic == null) {
            return CompletableFutures.failedFuture(new NoSuchTopicException("The topic has been removed"));
        }
        else if (internalTopic instanceof UniversalTopic) {
            return streamApplyDelta(
                    (UniversalTopic) internalTopic, OperationType.APPLICATION, expectedStreamId, byteValue);
        }
        else {
            return CompletableFutures.failedFuture(new IllegalStateException("Unexpected topic: " + internalTopic));
        }
    }

    private static CompletionStage<?> streamApplyDelta(
            @PathPermissions(value = PathPermission.UPDATE_TOPIC,
                    unless = "isTopicOwner(topic)") final UniversalTopic topic,
            final OperationType operationType, UpdateStreamId expectedStreamId, IBytes delta) {
        // The same owner exemption as for streamSetValue applies.
        AccessControl.check(UPDATE_TOPIC_STREAM_DELTA_PERMISSIONS, topic, isTopicOwner(topic));
        return topic.internalStreamApplyDelta(operationType, expectedStreamId, delta);
    }

    private static final ImmutableEnumSet UPDATE_TOPIC_STREAM_DELTA_PERMISSIONS =
            ImmutableEnumSet.of(PathPermission.UPDATE_TOPIC);

    @GuardedBy("theTopicsLock")
    private List<Topic> internalRemoveTopics(
            Collection<? extends Topic> topics,
            Predicate<? super Topic> filter,
            OperationType operationType) {
        // The caller must hold theTopicsLock. The same rule is stated by the GuardedBy annotation.
        assertThreadHasTopicsLock();
        // markRemoved is the last filter, so only topics that pass the caller's filter and
        // canRemove are marked. A topic that was already marked is dropped, which also removes
        // duplicates.
        final List<Topic> toRemove = topics.stream()
                .filter(filter)
                .filter(t -> canRemove(operationType, t))
                .filter(Topic::markRemoved)
                .collect(Collectors.toList());

        // When nothing qualifies, nothing is logged, detached or broadcast, and an empty list is
        // returned.
        if (toRemove.isEmpty()) {
            return toRemove;
        }

        // Only the topics selected here are logged. The dependent reference topics collected next
        // are not in the logged list.
        recoveryLogger.removeNonReplicatedTopics(operationType, toRemove);

        final List<ReferenceTopic> referenceTopicsToRemove = new ArrayList<>();
        // Dependent reference topics are gathered in a separate list and appended afterwards, so
        // they go through tree removal, session path updates and multiplexer notification along
        // with their sources.
        toRemove.forEach(topic -> removeTopicAndDependentReferenceTopics(topic, referenceTopicsToRemove::add));
        toRemove.addAll(referenceTopicsToRemove);

        // Detaching happens after every topic and dependent is marked removed, because
        // removeTopicFromTree treats removed topics as removable nodes.
        removeTopicsFromTree(toRemove);
        updateSessionPathsForRemovedTopics(toRemove);

        // The returned list includes the dependent reference topics, and callers pass it on for
        // view reevaluation.
        notifyMultiplexersOfRemovals(toRemove);
        return toRemove;
    }

    @Override
    public CompletionStage<Boolean> removeTopicAsync(Topic topic, final OperationType operationType) {
        try {
            // The lock covers only the synchronous part of the removal. The logging and the
            // follow-up notifications may complete after it is released.
            theTopicsLock.lock();
            return removeTopicAsync(topic, operationType, true, true);
        }
        finally {
            theTopicsLock.unlock();
        }
    }

    private CompletionStage<Boolean> removeTopicAsync(
            Topic topic, final OperationType operationType, boolean updateSessionPaths, boolean requestReevaluation) {
        // false is returned when canRemove refuses or the topic was already marked removed, and in
        // those cases nothing changes.
        if (canRemove(operationType, topic)) {
            if (topic.markRemoved()) {
                final List<Topic> toRemove = new ArrayList<>();
                toRemove.add(topic);
                removeTopicAndDependentReferenceTopics(topic, toRemove::add);
                // The topic and its dependents leave the tree immediately. Multiplexers are only
                // told inside the recovery logger callback.
                removeTopicsFromTree(toRemove);
                if (updateSessionPaths) {
                    updateSessionPathsForRemovedTopics(toRemove);
                }
                // View reevaluation is optional, because callers that immediately put a new topic
                // at the path, or that reevaluate themselves, pass false.
                return recoveryLogger.removeTopicAsync(operationType, topic, () -> {
                    if (requestReevaluation) {
                        topicViewEvaluation.requestReevaluationForRemovedTopics(toRemove, null, null);
                    }
                    notifyMultiplexersOfRemovals(toRemove);
                }).thenApply(x -> Boolean.TRUE);
            }
        }
        return CompletableFuture.completedFuture(Boolean.FALSE);
    }

    @Override
    public final int removeNonReplicatedNonReferenceTopics(
            final Collection<? extends Topic> topics, final OperationType operationType) {
        final Collection<Topic> removed;
        theTopicsLock.lock();
        try {
            // Only unreplicated topics that are not in a reference state are considered. Reference
            // topics that depend on them are still removed as dependents.
            removed = internalRemoveTopics(topics, TopicManagerImpl::isNonReplicatedNonReference, operationType);
        }
        finally {
            theTopicsLock.unlock();
        }

        // Reevaluation is requested after the lock is released, using every removed topic,
        // including the dependent reference topics.
        topicViewEvaluation.requestReevaluationForRemovedTopics(removed, null, null);
        // The count leaves out the dependent reference topics. Removing 3 topics that fed 2
        // reference topics returns 3.
        return (int) removed.stream().filter(topic -> !(topic instanceof ReferenceTopic)).count();
    }

    @Override
    public final int removeNonReplicatedNonReferenceTopics(
            final InternalTopicSelector selector,
            final OperationType operationType) {
        final List<Topic> selected = new ArrayList<>();
        // The selection runs without theTopicsLock. The list overload then takes the lock and
        // checks each topic again with canRemove.
        selector.selectFromUnordered(topicTree, Topic.class, t -> {
            if (isNonReplicatedNonReference(t)) {
                selected.add(t);
            }
        });
        return removeNonReplicatedNonReferenceTopics(selected, operationType);
    }

    private static boolean isNonReplicatedNonReference(BasicTopic t) {
        // A reference state is tested through TopicState.isReference, so both published and
        // unpublished reference topics are excluded.
        return !t.isReplicated() && !t.getTopicState().isReference();
    }

    @Override
    public CompletionStage<Integer> removeTopicsAsync(
            Collection<? extends Topic> topics,
            OperationType operationType) {
        theTopicsLock.lock();
        try {
            assertThreadHasTopicsLock();
            // Unlike internalRemoveTopics, there is no caller filter, so replicated and reference
            // topics can be removed here if canRemove allows it.
            final List<Topic> toRemove = topics.stream()
                    .filter(t -> canRemove(operationType, t))
                    .filter(Topic::markRemoved)
                    .collect(Collectors.toList());

            if (toRemove.isEmpty()) {
                return CompletableFuture.completedFuture(0);
            }

            final List<ReferenceTopic> referenceTopicsToRemove = new ArrayList<>();
            toRemove.forEach(topic -> removeTopicAndDependentReferenceTopics(topic, referenceTopicsToRemove::add));
            // The result is counted before dependents are appended. Removing 2 topics with 1
            // dependent reference topic yields 2.
            final int result = toRemove.size();
            toRemove.addAll(referenceTopicsToRemove);

            removeTopicsFromTree(toRemove);
            updateSessionPathsForRemovedTopics(toRemove);

            // Multiplexers are notified and views reevaluated only from the recovery logger
            // callback, after the tree has already been changed.
            return recoveryLogger.removeTopicsAsync(operationType,
                    toRemove,
                    () -> {
                        notifyMultiplexersOfRemovals(toRemove);
                        topicViewEvaluation.requestReevaluationForRemovedTopics(toRemove, null, null);
                    })
                    .thenApply(x -> result);
        }
        finally {
            theTopicsLock.unlock();
        }
    }

    private boolean canRemove(OperationType operationType, Topic topic) {
        // The state must allow the operation, and the caller must own the topic or hold modify
        // permission. delayRemoval is only reached when both hold, and only for operations other
        // than TOPIC_VIEW_IMMEDIATE, since it has side effects on the delay queue.
        return topic.getTopicState().canBeRemovedBy(operationType) &&
                callerHasPathAccess(topic, MODIFY_TOPIC_PERMISSIONS) &&
                (operationType == OperationType.TOPIC_VIEW_IMMEDIATE ||
                        !delayRemoval(topic));
    }

    private boolean delayRemoval(Topic topic) {
        // Only derived reference topics of views with a positive delay are affected. Their removal
        // goes through the delay queue for that delay, and true tells canRemove to leave them in
        // place for now.
        if (topic instanceof DerivedReferenceTopic) {
            final TopicViewModel topicView = ((DerivedReferenceTopic) topic).getTopicView();
            final long delay = topicView.getDelayBy();
            if (delay > 0) {
                try {
                    final DelayQueueConsumer queue = delayStore.delayQueueFor(delay);
                    queue.remove(topic.getTopicId());
                    return true;
                }
                catch (DelayQueueException e) {
                    // If the queue fails, an unpublished topic was never announced, so it is taken
                    // out of the tree directly and still counted as handled. A published one
                    // returns false and is removed normally.
                    LOG.error("FAILED_TO_REMOVE_DELAYED_REFERENCE_TOPIC", topicView, topic, e);
                    if (topic.getTopicState().isUnpublishedReference()) {
                        removeReferenceTopicFromTree((ReferenceTopic) topic);
                        return true;
                    }
                    else {
                        return false;
                    }
                }
            }
        }
        return false;
    }

    private void notifyMultiplexersOfRemovals(List<Topic> removed) {
        // Parent paths are collected before setParent(null) clears the link they are read from.
        // That is why the list is built eagerly rather than inside the broadcast lambda.
        final List<Consumer<ServerMultiplexerState>> notifications = removed.stream().map(topic -> {
            final List<String> parentPaths = pathsToClosestTopicParent(topic);
            topic.setParent(null);
            return (Consumer<ServerMultiplexerState>) (state -> state.removeTopic(topic, parentPaths));
        }).collect(Collectors.toList());

        // All removals reach each multiplexer state in a single broadcast, in the order of the
        // list, which removeTopicsFromTree may have sorted by path.
        multiplexerManager.broadcast(s -> notifications.forEach(c -> c.accept(s)));
    }

    private void removeFromTopicRemovalManager(final BasicTopic topic) {
        // Only topics whose specification has a REMOVAL property are reported to the removal
        // manager.
        if (topic.getTopicSpecification().getProperties().containsKey("REMOVAL")) {
            topicRemovalManager.topicRemoved(topic.getTopicId());
        }
    }

    private void removeTopicAndDependentReferenceTopics(
            Topic topic, final Consumer<? super ReferenceTopic> onReferenceTopic) {
        // The topic leaves the id index straight away, so stream and id lookups stop finding it
        // even before the tree is changed.
        topicTree.removeTopicFromIdIndex(topic);
        topic.onRemoved();
        removeFromTopicRemovalManager(topic);

        // Every topic handled here is treated as a ReferenceSource, so that the views it feeds can
        // be told it is gone.
        ReferenceSource source = (ReferenceSource) topic;
        // A dependent reference topic is dropped only if its removal is not delayed and it was not
        // already marked. Those that qualify leave the id index and go to onReferenceTopic, so the
        // caller can detach and announce them.
        topicViewEvaluation.evaluateSourceTopicRemoval(source, rt -> {
            if (!delayRemoval(rt) && rt.markRemoved()) {
                onReferenceTopic.accept(rt);
                topicTree.removeTopicFromIdIndex(rt);
                rt.onRemoved();
            }
        });

        // Each returned pair names a source and a view to evaluate again. The source's retained
        // value is passed as the old value.
        final Set<Pair<ReferenceSource, String>> toReevaluate = topicViewEvaluation.topicRemoved(source);
        toReevaluate.forEach(p -> {
            final ReferenceSource topicForEval = p.getFirst();
            requestReevaluationOfTopicAgainstTopicView(
                    topicForEval, p.getSecond(), topicForEval.getRetainedBinaryValue());
        });
    }

    private void removeTopicsFromTree(List<? extends Topic> toRemove) {
        // The sort, done in place on the caller's list, puts each path before its descendants. For
        // ["a/b", "a", "a/b/c"] sorted to ["a", "a/b", "a/b/c"], detaching the branch at or above
        // "a" means the other two are already gone and are skipped.
        Collections.sort(toRemove, Comparator.comparing(PathBinding::getPath));
        TopicNode lastRemovedBranch = null;
        for (Topic topic : toRemove) {
            if (lastRemovedBranch == null ||
                    !ServerTopicPathUtilities.isParentOf(lastRemovedBranch.getPath(), topic.getPath())) {
                // A null result means the topic was replaced by a node that stays in the tree. The
                // next topic is then always processed.
                lastRemovedBranch = removeTopicFromTree(topic);
            }
        }
    }

    /**
     * Remove the given topic from the topic tree.
     *
     * @param topic  the topic to be removed
     * @return the root node of the detached branch, or {@code null} if the
     * topic was replaced by a node that remains in the tree
     */
    private TopicNode removeTopicFromTree(Topic topic) {
        assertThreadHasTopicsLock();
        // A potential session path keeps its place and its id, as an identified node.
        if (topic.isPotentialSessionPath()) {
            replaceNode(topic, new IdentifiedTopicNodeImpl(topic.getPath(), theTopicContext, topic.getTopicId()));
            return null;
        }
        // If a descendant is still a live topic or an identified node, the path is kept as a plain
        // node so that the descendant keeps its ancestors.
        if (topic.hasDescendant(n -> !isPlainNode(n) && !isRemovedTopic(n), n -> false)) {
            replaceNode(topic, new TopicNodeImpl(topic.getPath(), theTopicContext));
            return null;
        }
        // Otherwise the highest ancestor that has nothing left to keep is found, and the whole
        // branch below it is dropped.
        final TopicNode branchRoot = findRemovalRoot(topic, n -> isPlainNode(n) || isRemovedTopic(n));
        // The branch root and each of its descendants are taken out of the path index, and the
        // root is detached from its parent.
        topicTree.removeTopicNodeFromIndex(branchRoot);
        branchRoot.getParent().detachChild(branchRoot);
        branchRoot.forEachDescendant(topicTree::removeTopicNodeFromIndex);
        return branchRoot;
    }

    @GuardedBy("theTopicsLock")
    private void removeReferenceTopicFromTree(ReferenceTopic topic) {
        // Used for reference topics that were never announced, so there is nothing to log and no
        // multiplexer to tell. The topic is taken out of the id index, marked removed and detached
        // from the tree.
        topicTree.removeTopicFromIdIndex(topic);
        topic.markRemoved();
        removeTopicFromTree(topic);
        topic.setParent(null);
    }

    private void replaceNode(TopicNode oldNode, final TopicNode newNode) {
        assertThreadHasTopicsLock();
        // The new node is added to the path index. The old node's own parent link is left to the
        // caller.
        oldNode.getParent().replaceChild(oldNode, newNode);
        topicTree.addTopicNodeToIndex(newNode);
    }

    private void replace(TopicNode oldNode, Topic topic) {
        // The old node loses its parent and the topic joins the id index, so later lookups by path
        // and by id both find the topic.
        replaceNode(oldNode, topic);
        oldNode.setParent(null);
        topicTree.addTopicToIdIndex(topic);
    }

    private static TopicNode findRemovalRoot(TopicNode baseNode, Predicate<TopicNode> canRemove) {
        // Climbs while the parent is a plain node whose descendants, excluding the starting branch
        // as passed to hasDescendant, can all be removed. It stops at the first topic, identified
        // node or non-TopicNode parent, and returns the last removable node.
        TopicNode node = baseNode;
        TopicTreeNode parent;
        while (true) {
            parent = node.getParent();
            // Stopping here keeps the parent, which by the assertion below is never a removed
            // topic.
            if (!isPlainNode(parent) || parent.hasDescendant(canRemove.negate(), n -> n == baseNode)) {
                break;
            }
            // The parent node has no descendant that cannot be removed, therefore
            // we can safely remove the parent node.
            node = (TopicNode) parent;
        }
        assert !isRemovedTopic(parent) : parent;
        return node;
    }

    private static boolean isRemovedTopic(TopicTreeNode node) {
        // Topics marked removed count as empty space when deciding what can be detached.
        return node instanceof Topic && ((Topic) node).isRemoved();
    }

    private static boolean isPlainNode(TopicTreeNode node) {
        // Here a plain node is a TopicNode that is not an IdentifiedTopicNodeImpl, so identified
        // placeholders are never plain.
        return node instanceof TopicNode && !(node instanceof IdentifiedTopicNodeImpl);
    }

    private void requireUpdatePermission(final Topic topic) throws AccessDeniedException {
        // Owners pass without the permission. The exception carries no path, unlike
        // requireModifyPermission's caller-facing counterpart in PermissionChecker.
        if (!callerHasPathAccess(topic, UPDATE_TOPIC_PERMISSIONS)) {
            throw new AccessDeniedException();
        }
    }

    private void requireModifyPermission(String path) throws AccessDeniedException {
        // Always checked against the current principal's path permissions. Ownership is not
        // considered.
        if (!theAuthorisation.hasPathAccess(CurrentPrincipal.currentPrincipal(), MODIFY_TOPIC_PERMISSIONS, path)) {
            throw new AccessDeniedException();
        }
    }

    private boolean callerHasPathAccess(Topic topic, ImmutableEnumSet<PathPermission> requiredPermissions) {
        final AuthenticatedPrincipal authenticatedPrincipal = CurrentPrincipal.currentPrincipal();
        // Ownership is checked first. The path permission is consulted only when the principal is
        // not the topic's owner.
        return topic.isPrincipalAuthorised(authenticatedPrincipal) ||
                theAuthorisation.hasPathAccess(authenticatedPrincipal, requiredPermissions, topic.getPath());
    }

    static Replicate calculateReplicate(Topic topic) {

        // An unreplicated topic always maps to UNREPLICATED, whatever its state.
        if (!topic.isReplicated()) {
            return Replicate.UNREPLICATED;
        }
        else {
            final TopicState initialState = topic.getTopicState();
            // For replicated topics: REPLICA maps to REPLICA, FILE_BLOCKED to RECOVERING, and
            // APPLICATION or CLUSTER to ORIGIN. Any other state is an AssertionError.
            switch (initialState) {
                case REPLICA:
                    return Replicate.REPLICA;
                case FILE_BLOCKED:
                    return Replicate.RECOVERING;
                case APPLICATION:
                case CLUSTER:
                    return Replicate.ORIGIN;
                default:
                    throw new AssertionError("Invalid initial state for replicated topic: " + initialState);
            }
        }
    }

    protected static <T> T waitForLogging(final CompletionStage<T> future)
            throws NotPartitionOwnerException {
        try {
            // Blocks the calling thread until the stage completes. addTopic calls it while holding
            // theTopicsLock.
            return future.toCompletableFuture().get();
        }
        catch (final ExecutionException e) {
            final Throwable cause = e.getCause();
            // A repartition anywhere in the cause chain is converted to the checked
            // NotPartitionOwnerException. addTopic then maps that to a cluster repartition add
            // failure.
            if (ExceptionUtils.causeIs(cause, ClusterRepartitionException.class)) {
                throw new NotPartitionOwnerException(cause.getMessage(), cause);
            }
            // Any other failure of the logging stage is treated as impossible.
            throw new AssertionError("Unexpected exception", cause);
        }
        catch (InterruptedException e) {
            throw new DiffusionInterruptedException(e);
        }
    }

    @Override
    public void onFileRecoveryComplete() {
        // Only unreplicated topics still in FILE_BLOCKED move to FILE. The compare-and-set leaves
        // topics in any other state untouched, and theTopicsLock is not taken.
        topicTree.streamOf(UniversalTopic.class)
                .filter(t -> !t.isReplicated())
                .forEach(t -> t.casState(TopicState.FILE_BLOCKED, TopicState.FILE));
    }

    protected final TopicTree getTopicTree() {
        return topicTree;
    }

    protected final RecoveryLogger getRecoveryLogger() {
        return recoveryLogger;
    }

    protected final MultiplexerManager getMultiplexerManager() {
        return multiplexerManager;
    }

    @Override
    public final void onViewCreated(final TopicViewModel topicView) {
        theTopicsLock.lock();
        try {
            // The view is registered under the lock, so it cannot interleave with tree changes.
            topicViewEvaluation.topicViewAdded(topicView);
        }
        finally {
            theTopicsLock.unlock();
        }
    }

    @Override
    public final void onViewRemoved(final TopicViewModel topicView, Set<String> subsequentViews) {

        final List<ReferenceTopic> topics = new ArrayList<>();
        final Collection<Topic> removed;
        theTopicsLock.lock();
        try {
            // Collects the reference topics the view created and removes them while still holding
            // the lock.
            topicViewEvaluation.topicViewRemoved(topicView, topics::add);
            removed = removeReferenceTopics(topics);
        }
        finally {
            theTopicsLock.unlock();
        }
        // Reevaluation runs after the lock is released, and passes subsequentViews on with the
        // removed topics.
        topicViewEvaluation.requestReevaluationForRemovedTopics(removed, null, subsequentViews);
    }

    @Override
    public final void onViewReplaced(final TopicViewModel oldView, final TopicViewModel newView,
            Set<String> subsequentViews) {

        final List<ReferenceTopic> topics = new ArrayList<>();
        final Collection<Topic> removed;
        // Only try to reevaluate if no reference topics were removed as otherwise the adds will be
        // reevaluated anyway in response to removedTopics
        theTopicsLock.lock();
        try {
            // The replacement reports the reference topics to drop. Adds for the new view are
            // reevaluated immediately only when nothing was removed.
            topicViewEvaluation.topicViewReplaced(oldView, newView, topics::add);
            removed = removeReferenceTopics(topics);
            if (removed.isEmpty()) {
                topicViewEvaluation.reevaluateViewForAdds(newView.getName());
            }
        }
        finally {
            theTopicsLock.unlock();
        }
        // The old view's name is passed along with the removed topics for the later reevaluation.
        topicViewEvaluation.requestReevaluationForRemovedTopics(removed, oldView.getName(), subsequentViews);
    }

    @Override
    public final boolean tryReevaluateTopicViewForAdds(String viewName) {
        // Returns false at once, without evaluating, when another thread holds the lock.
        if (!theTopicsLock.tryLock()) {
            return false;
        }
        try {
            topicViewEvaluation.reevaluateViewForAdds(viewName);
        }
        finally {
            theTopicsLock.unlock();
        }
        return true;
    }

    @Override
    public final void addReferenceTopic(
            final String path,
            final ReferenceSource matchedTopic,
            final TopicSpecification specification,
            final TopicViewModel topicView,
            final IBytes value) {

        // The caller must already hold theTopicsLock. The view's own principal needs modify
        // permission on the path.
        assertThreadHasTopicsLock();
        if (!viewCanAdd(topicView, path)) {
            return;
        }

        // An existing reference topic is only replaced if the new reference
        // comes from a topic view with higher precedence. An existing
        // non-reference topic is only replaced if it is a metric alert topic.

        TopicNode existingNode = topicTree.findDescendant(path);
        // A reference topic from a lower or equal precedence view stays in place and the add is
        // silently skipped.
        if (existingNode instanceof ReferenceTopic) {
            final ReferenceTopic existingReference = (ReferenceTopic) existingNode;
            if (!viewCanReplace(topicView, existingReference)) {
                LOG.debug("A reference topic was present at {} and the new reference was created " +
                        "by a topic view with lower precedence", path);
                return;
            }
            // The old reference is removed without a session path update or reevaluation, and the
            // path is looked up again for any node it left behind.
            removeExistingReferenceTopic(existingReference);
            existingNode = topicTree.findDescendant(path);
        }
        else if (existingNode instanceof Topic) {
            final Topic topic = (Topic) existingNode;
            final TopicSpecification existingSpecification = topic.getTopicSpecification();
            // Any non-alert topic blocks the view's reference topic at this path.
            if (!existingSpecification.getProperties().containsKey("_ALERT")) {
                LOG.debug("An existing topic was present at the path {}", path);
                return;
            }
            if (LOG.isWarnEnabled()) {
                LOG.warn("Metric alert topic at path {} replaced by topic view {}", path, topicView.getName());
            }
            // The alert topic is removed as an APPLICATION removal with the current principal. The
            // returned stage is not awaited, and canRemove may still refuse it.
            removeTopicAsync(topic, OperationType.APPLICATION, false, false);
            existingNode = topicTree.findDescendant(path);
        }

        try {
            // The source's lock is held while the reference topic is built from its value and
            // placed in the tree. A positive delay starts the topic as UNPUBLISHED_REFERENCE
            // rather than REFERENCE.
            synchronized (matchedTopic.lock()) {
                addReferenceTopic(
                        path,
                        createReferenceTopic(
                                existingNode,
                                path,
                                matchedTopic,
                                topicView.getDelayBy() == 0 ?
                                        TopicState.REFERENCE : TopicState.UNPUBLISHED_REFERENCE,
                                specification,
                                topicView,
                                value),
                        existingNode,
                        topicView);
            }
        }
        catch (TopicAddSpecificationException | TopicAddInvalidPathException e) {
            // Failures are logged and the add is dropped. Nothing is thrown to the view evaluation
            // that called this method.
            LOG.warn("FAILED_TO_ADD_REFERENCE_TOPIC", topicView, path, e);
        }
    }

    private void addReferenceTopic(
            String path, ReferenceTopic topic, TopicNode existingNode, TopicViewModel topicView)
            throws TopicAddInvalidPathException {
        // The delay decides whether the topic is announced now or left unpublished for the delay
        // queue to publish later through delayedPublish.
        final long delay = topicView.getDelayBy();
        synchronized (topic.lock()) {
            // A leftover node at the path, which is identified if its id was reused, is replaced
            // in place. Otherwise the missing ancestors are created.
            if (existingNode != null) {
                replace(existingNode, topic);
            }
            else {
                addTopicToTree(findParent(path), topic);
            }
            // A delayed topic is placed in the tree but neither announced nor monitored yet.
            if (delay > 0) {
                try {
                    final DelayQueueConsumer queue = delayStore.delayQueueFor(delay);
                    queue.add(topic.getTopicId());
                }
                catch (DelayQueueException e) {
                    // If the delay queue cannot take the topic, it is taken back out of the tree.
                    // Returning early also skips referenceTopicAdded and session path marking.
                    LOG.error("FAILED_TO_ADD_DELAYED_REFERENCE_TOPIC", topicView, topic, e);
                    removeReferenceTopicFromTree(topic);
                    return;
                }
            }
            else {
                // An immediate topic is announced to the multiplexers and monitored as a source
                // for other views.
                notifyAddOrAttach(topic);
                topicViewEvaluation.monitorLocalTopic(topic);
            }
            // The view evaluation is told about every placed topic, delayed or not, while the
            // topic lock is still held.
            topicViewEvaluation.referenceTopicAdded(topic);
        }
        // Session paths are marked only for immediate topics. Delayed topics are marked by
        // delayedPublish when they are finally announced.
        if (delay == 0) {
            markPotentialSessionPathsAndEvaluateSelections(topic);
        }
    }

    private void removeExistingReferenceTopic(ReferenceTopic existingReference) {
        removeReferenceTopic(existingReference, false, false);
    }

    private void removeReferenceTopic(
            ReferenceTopic referenceTopic, boolean updateSessionPaths, boolean requestReevaluation) {
        assertThreadHasTopicsLock();
        // An unpublished reference was never announced, so it is taken out quietly. A published
        // one goes through normal removal, with TOPIC_VIEW_IMMEDIATE so that the delay queue is
        // bypassed.
        if (referenceTopic.getTopicState().isUnpublishedReference()) {
            removeReferenceTopicFromTree(referenceTopic);
        }
        else {
            // updateSessionPaths and requestReevaluation are passed through to the removal.
            removeTopicAsync(
                    referenceTopic, OperationType.TOPIC_VIEW_IMMEDIATE, updateSessionPaths, requestReevaluation);
        }
        // Views that had matched against this reference topic are asked to evaluate again, using
        // each source's retained value.
        final Set<Pair<ReferenceSource, String>> toReevaluate = topicViewEvaluation.topicRemoved(referenceTopic);
        toReevaluate.forEach(p -> {
            final ReferenceSource topic = p.getFirst();
            requestReevaluationOfTopicAgainstTopicView(topic, p.getSecond(), topic.getRetainedBinaryValue());
        });
    }

    @Override
    @SuppressWarnings("PMD.IdenticalCatchBranches")
    public final void updateReferenceTopic(
            final String path,
            final ReferenceSource matchedSource,
            final TopicViewModel topicView,
            final TopicViewEvaluationContextUpdate currentEvaluationContext,
            final IBytes oldValue,
            final IBytes newValue,
            final IBytes delta) {
        final Topic topic = topicTree.findTopic(path);
        if (topic instanceof ReferenceTopic) {
            final ReferenceTopic referenceTopic = (ReferenceTopic) topic;
            // The update is applied only by the source and view that created the reference topic,
            // and only if the evaluation context allows it. A non-reference topic at the path is
            // ignored without logging.
            synchronized (referenceTopic.lock()) {
                assert !topic.isRemoved();
                // If the reference topic has changed source then this
                // update should be ignored as the new source will have
                // reevaluated and matched against the topic.
                // We should also check that the source is allowed to update
                // its reference.
                if (referenceTopic.wasCreatedBy(matchedSource, topicView) &&
                        referenceTopic.canBeUpdatedBy(currentEvaluationContext)) {
                    updateReferenceTopic(
                            referenceTopic, topicView, currentEvaluationContext, oldValue, newValue, delta);
                }
            }
        }
        else if (topic == null) {
            // A missing topic is only logged at debug level. The update is not queued for later.
            LOG.debug("Update of topic " + path + " did not occur as topic does not yet exist");
        }
    }

    @SuppressWarnings("checkstyle:ParameterNumber")
    private void updateReferenceTopic(
            final ReferenceTopic topic, final TopicViewModel topicView,
            final TopicViewEvaluationContextUpdate currentEvaluationContext,
            final IBytes oldValue, final IBytes newValue, final IBytes delta) {
        // With a delay, the change is queued against the topic id and applied later. Without one,
        // it goes straight to the topic.
        final long delay = topicView.getDelayBy();
        if (delay > 0) {
            try {
                final DelayQueueConsumer queue = delayStore.delayQueueFor(delay);
                final int topicId = topic.getTopicId();
                // A null delta means that a full value is queued or applied. Otherwise the delta
                // is queued, or applied together with the resulting value.
                if (delta == null) {
                    queue.update(topicId, newValue);
                }
                else {
                    queue.applyDelta(topicId, delta);
                }
            }
            catch (DelayQueueException e) {
                // A queue failure removes the reference topic asynchronously instead of leaving it
                // out of step with its source.
                LOG.error("FAILED_TO_UPDATE_DELAYED_REFERENCE_TOPIC", topicView, topic, e);
                scheduleRemoval(topic);
            }
        }
        else {
            if (delta == null) {
                topic.newValue(currentEvaluationContext, oldValue, newValue);
            }
            else {
                topic.newDelta(currentEvaluationContext, oldValue, delta, newValue);
            }
        }
    }

    private void scheduleRemoval(final ReferenceTopic topic) {
        // The removal runs later on the background pool, which takes theTopicsLock there and
        // updates session paths and view reevaluation as part of removing the topic.
        backgroundThreadPool.execute(() -> {
            try {
                theTopicsLock.lock();
                removeReferenceTopic(topic, true, true);
            }
            finally {
                theTopicsLock.unlock();
            }
        });
    }

    @Override
    public final void requestReevaluationOfTopicAgainstTopicView(
            final ReferenceSource source,
            final String topicViewName,
            final IBytes oldValue) {
        // The request is passed straight to the evaluation manager, which decides when to run it.
        topicViewEvaluation.requestReevaluationOfTopicAgainstView(source, topicViewName, oldValue);
    }

    @Override
    public final boolean tryReevaluateTopicAgainstTopicView(
            final ReferenceSource topic, final String viewName, final IBytes oldValue) {
        // Returns false at once when the lock is busy, so the reevaluation does not block.
        if (!theTopicsLock.tryLock()) {
            return false;
        }
        final List<ReferenceTopic> toRemove = new ArrayList<>();
        try {
            synchronized (topic.lock()) {
                // Reevaluating the source returns a deferred add step. Meanwhile, any reference
                // topic this source and view had created at a path that no longer matches is
                // collected for removal.
                final Evaluator.EvaluateAdds addFunction = topic.reevaluateTopicViewForUpdate(viewName, oldValue,
                        (path, context, source) -> {
                            final Topic topicAtPath = topicTree.findTopic(path);
                            if (topicAtPath instanceof ReferenceTopic) {
                                final ReferenceTopic referenceTopic = (ReferenceTopic) topicAtPath;
                                if (referenceTopic.wasCreatedBy(source, context.getView())) {
                                    toRemove.add(referenceTopic);
                                }
                            }
                        });
                // With nothing to remove, the adds can be evaluated straight away.
                if (toRemove.isEmpty()) {
                    addFunction.evaluate();
                }
                else {
                    final Collection<Topic> removed = removeReferenceTopics(toRemove);
                    // If every candidate had already gone or could not be removed, the adds are
                    // evaluated now.
                    if (removed.isEmpty()) {
                        addFunction.evaluate();
                    }
                    else {
                        // Otherwise the adds are left to the reevaluation requested for the
                        // removed topics, scoped to this view.
                        topicViewEvaluation.requestReevaluationForRemovedTopics(removed, viewName, null);
                    }
                }
            }
        }
        finally {
            theTopicsLock.unlock();
        }
        return true;
    }

    Collection<Topic> removeReferenceTopics(Collection<ReferenceTopic> toRemove) {
        // The removal runs with no authenticated principal set, and the try block restores the
        // previous one when it exits. Every candidate is accepted by the filter and removed as a
        // TOPIC_VIEW operation.
        try (CurrentPrincipal.RestoreAuthentication ra = CurrentPrincipal.withNoAuthenticatedPrincipal()) {
            return internalRemoveTopics(
                    toRemove,
                    topic -> true,
                    OperationType.TOPIC_VIEW);
        }
    }

    @Override
    public void newRemoteTopic(RemoteTopic topic, TopicRemovalDetails removalDetails) {
        theTopicsLock.lock();
        try {
            // Remote topics are not put in the local tree. They are only monitored as sources for
            // views and registered with the removal manager.
            topicViewEvaluation.monitorRemoteTopic(topic, topic.getServerName());
            removalDetails.addToRemovalManager(topicRemovalManager, topic);
        }
        finally {
            theTopicsLock.unlock();
        }
    }

    @Override
    public void monitorRemoteTopicForView(RemoteTopic topic, TopicViewModel view) {
        theTopicsLock.lock();
        try {
            // Attaches a view to an already known remote topic under the lock.
            topicViewEvaluation.addViewToTopic(topic, view);
        }
        finally {
            theTopicsLock.unlock();
        }
    }

    @Override
    public void removeRemoteTopic(RemoteTopic topic) {
        final Set<Pair<ReferenceSource, String>> toReevaluate;
        final Collection<Topic> removed;
        theTopicsLock.lock();
        try {
            final List<ReferenceTopic> referenceTopics = new ArrayList<>();
            // Dependent reference topics are collected, the remote topic is dropped from the
            // removal manager and view tracking, and the dependents are removed, all under the
            // lock.
            topicViewEvaluation.evaluateSourceTopicRemoval(topic, referenceTopics::add);
            removeFromTopicRemovalManager(topic);
            toReevaluate = topicViewEvaluation.topicRemoved(topic);
            removed = removeReferenceTopics(referenceTopics);
        }
        finally {
            theTopicsLock.unlock();
        }
        // After the lock is released, the returned source and view pairs are reevaluated with no
        // old value, and so are the removed reference topics.
        toReevaluate.forEach(p -> topicViewEvaluation.requestReevaluationOfTopicAgainstView(
                p.getFirst(), p.getSecond(), null));
        topicViewEvaluation.requestReevaluationForRemovedTopics(removed, null, null);
    }

    @Override
    public void removeRemoteTopics(List<RemoteTopic> topics) {
        final Collection<Topic> removed;
        // The set merges source and view pairs reported for several remote topics, so each pair is
        // reevaluated once.
        final Set<Pair<ReferenceSource, String>> toReevaluate = new HashSet<>();
        theTopicsLock.lock();
        try {
            final List<ReferenceTopic> referenceTopics = new ArrayList<>(topics.size());
            topics.forEach(topic -> {
                topicViewEvaluation.evaluateSourceTopicRemoval(topic, referenceTopics::add);
                removeFromTopicRemovalManager(topic);
                toReevaluate.addAll(topicViewEvaluation.topicRemoved(topic));
            });
            removed = removeReferenceTopics(referenceTopics);
        }
        finally {
            theTopicsLock.unlock();
        }
        toReevaluate.forEach(p -> topicViewEvaluation.requestReevaluationOfTopicAgainstView(
                p.getFirst(), p.getSecond(), null));
        topicViewEvaluation.requestReevaluationForRemovedTopics(removed, null, null);
    }

    private static Predicate<AuthenticatedPrincipal> isTopicOwner(Topic topic) {
        // The owner test behind the unless clause of the stream permission checks.
        return topic::isPrincipalAuthorised;
    }

    @Override
    public void delayedPublish(DerivedReferenceTopic topic) {
        theTopicsLock.lock();
        try {
            synchronized (topic.lock()) {
                // A topic removed while it waited in the delay queue is skipped.
                if (topic.isRemoved()) {
                    return;
                }
                // The topic must still be unpublished. It is switched to REFERENCE before it is
                // announced and monitored.
                topic.assertAndSetState(TopicState.UNPUBLISHED_REFERENCE, TopicState.REFERENCE);
                notifyAddOrAttach(topic);
                topicViewEvaluation.monitorLocalTopic(topic);
            }
            // Session paths are marked after the topic lock is released, under theTopicsLock,
            // matching what addReferenceTopic does for immediate topics.
            markPotentialSessionPathsAndEvaluateSelections(topic);
        }
        finally {
            theTopicsLock.unlock();
        }
    }

    @Override
    public void delayedRemove(List<DerivedReferenceTopic> topics) {
        final Collection<Topic> removed;
        theTopicsLock.lock();
        try {
            // Every topic is checked before any is removed, so one topic in the wrong state stops
            // the whole batch with IllegalStateException.
            topics.forEach(TopicManagerImpl::assertIsPublishedReference);
            // TOPIC_VIEW_IMMEDIATE makes canRemove skip delayRemoval, since these topics have
            // already come out of the delay queue.
            removed = internalRemoveTopics(topics, t -> true, OperationType.TOPIC_VIEW_IMMEDIATE);
        }
        finally {
            theTopicsLock.unlock();
        }
        topicViewEvaluation.requestReevaluationForRemovedTopics(removed, null, null);
    }

    private static void assertIsPublishedReference(DerivedReferenceTopic topic) {
        TopicState state = topic.getTopicState();
        // Only a published REFERENCE passes. An unpublished or other state throws
        // IllegalStateException.
        if (state != TopicState.REFERENCE) {
            throw new IllegalStateException("Unexpected state for " + topic + ": " + state);
        }
    }

    @Override
    public void delayedUpdate(DerivedReferenceTopic topic, IBytes value) {
        assertIsPublishedReference(topic);
        // Locks the source before the reference topic, without theTopicsLock, and drops the update
        // if the topic has been removed meanwhile.
        synchronized (topic.getValueTopic().lock()) {
            synchronized (topic.lock()) {
                if (!topic.isRemoved()) {
                    topic.newValue(null, value);
                }
            }
        }
    }

    @Override
    public void delayedApplyDelta(DerivedReferenceTopic topic, IBytes delta) {
        assertIsPublishedReference(topic);
        // Uses the same lock order and removed check as delayedUpdate, but applies a delta.
        synchronized (topic.getValueTopic().lock()) {
            synchronized (topic.lock()) {
                if (!topic.isRemoved()) {
                    topic.newDelta(delta);
                }
            }
        }
    }

    public void setLockAssertionsEnabled(boolean enabled) {
        // Turning this off lets tree helpers run without theTopicsLock and still pass their
        // assertions.
        this.lockAssertionsEnabled = enabled;
    }

    private void assertThreadHasTopicsLock() {
        // Has an effect only when JVM assertions are enabled, and then only while
        // lockAssertionsEnabled is true.
        assert theTopicsLock.isHeldByCurrentThread() || !lockAssertionsEnabled;
    }

    @Override
    public final ReferenceSource getTopic(final String serverName, final String path) {
        // A null server name means the local tree. Any other name is resolved by the view
        // evaluation's remote topics.
        return serverName == null ?
                (ReferenceSource) topicTree.findTopic(path) : topicViewEvaluation.getRemoteTopic(serverName, path);
    }

    @Override
    public final ReferenceSource getTopic(final String serverName, final int topicId) {
        // The same split as the path lookup, keyed by topic id.
        return serverName == null ?
                (ReferenceSource) topicTree.getTopicById(topicId) : topicViewEvaluation
                .getRemoteTopic(serverName, topicId);
    }

    /**
     * @param path    to be checked
     * @param principal to check
     * @return {@code true} if {@code principal} can read from the {@code path}.
     */
    @Override
    public final boolean principalCanRead(final String path, final AuthenticatedPrincipal principal) {
        // Only path permission decides. Topic ownership is not considered here, unlike
        // isOwnerOrHasPermissions.
        return theAuthorisation.hasPathAccess(principal, READ_TOPIC_PERMISSIONS, path);
    }

    @Override
    public void updatePotentialSessionPaths(
            final String sourceBranch, final List<? extends SessionTrees.BranchMapping> branchMappings) {
        // Nodes to reevaluate and paths to unmark are collected while walking the source branch.
        // Unmarking and marking are applied afterwards, and selections are broadcast once at the
        // end, all under theTopicsLock.
        final List<IdentifiedTopicNodeImpl> toRevaluate = new ArrayList<>();
        final List<String> toUnmark = new ArrayList<>();
        theTopicsLock.lock();
        try {
            forEachTopicNodeInBranch(sourceBranch, sp -> {
                final String path = sp.getPath();
                if (sp instanceof TopicImpl) {
                    // With no mappings and a path outside every source branch, a marked topic is
                    // unmarked and an unmarked one is only reevaluated. Otherwise the topic is
                    // marked and reevaluated.
                    if (branchMappings.isEmpty() && !branchMappingQuery.belongsToSourceBranch(path)) {
                        if (sp.isPotentialSessionPath()) {
                            toUnmark.add(path);
                        }
                        else {
                            toRevaluate.add((TopicImpl) sp);
                        }
                    }
                    else {
                        // Every topic under a source branch that still has mappings is marked,
                        // even if it was already marked.
                        final TopicImpl topic = (TopicImpl) sp;
                        topic.setIsPotentialSessionPath(true);
                        toRevaluate.add(topic);
                    }
                }
                else if (sp.isPotentialSessionPath()) {
                    // A placeholder node survives only while some mapping still gives it a target
                    // topic. Otherwise its path is queued for unmarking.
                    if (branchMappingQuery.isPotentialSessionPathWithTargetTopic(path)) {
                        toRevaluate.add((IdentifiedTopicNodeImpl) sp);
                    }
                    else {
                        toUnmark.add(path);
                    }
                }
            });
            // Unmarked topics are added to the reevaluation list. Placeholder nodes that are
            // dropped are reported too, once they have been removed.
            unmarkPotentialSessionPaths(toUnmark.stream(), toRevaluate::add);

            branchMappings.forEach(bm -> {
                final String targetBranch = bm.getTopicTreeBranch();
                forEachTopicNodeInBranch(targetBranch, targetNode -> {
                    if (targetNode instanceof Topic) {
                        // Each topic under a target branch marks the matching path under the
                        // source branch. With source "s", target "t" and topic "t/x/y", the marked
                        // path is "s/x/y".
                        markPotentialSessionPath(
                                sourceBranch + targetNode.getPath().substring(targetBranch.length()),
                                toRevaluate::add);
                    }
                });
            });
            // One broadcast covers every node that was marked, kept or unmarked.
            evaluateSessionPathSelections(toRevaluate);
        }
        finally {
            theTopicsLock.unlock();
        }
    }

    private void forEachTopicNodeInBranch(final String path, final Consumer<TopicNode> action) {
        // Includes the branch root itself and does nothing when the branch does not exist.
        final TopicNode branchRoot = topicTree.findDescendant(path);
        if (branchRoot != null) {
            action.accept(branchRoot);
            branchRoot.forEachDescendant(action);
        }
    }

    private void markPotentialSessionPathsAndEvaluateSelections(Topic topic) {
        final String path = topic.getPath();
        // Each session path that maps to this topic is marked and collected, including those
        // already marked, which markPotentialSessionPath returns unchanged.
        final List<IdentifiedTopicNodeImpl> nodes = branchMappingQuery.sessionPathsFor(path)
                .stream()
                .map(this::markPotentialSessionPath)
                .collect(Collectors.toCollection(ArrayList::new));
        // A topic inside a source branch is itself a potential session path. It is cast to
        // TopicImpl and marked.
        if (branchMappingQuery.belongsToSourceBranch(path)) {
            final TopicImpl topicImpl = (TopicImpl) topic;
            topicImpl.setIsPotentialSessionPath(true);
            nodes.add(topicImpl);
        }
        // Nothing is broadcast when no session path applies to the topic.
        evaluateSessionPathSelections(nodes);
    }

    private void evaluateSessionPathSelections(final Collection<? extends IdentifiedTopicNodeImpl> nodes) {
        // An empty collection sends no broadcast, which avoids an empty round through the
        // multiplexers.
        if (!nodes.isEmpty()) {
            multiplexerManager.broadcast(s -> nodes.forEach(n -> s.evaluateSessionPathSelections(
                    n.getTopicId(), n.getPath())));
        }
    }

    private IdentifiedTopicNodeImpl markPotentialSessionPath(String path) {
        return markPotentialSessionPath(path, x -> {
        });
    }

    private IdentifiedTopicNodeImpl markPotentialSessionPath(String path, Consumer<IdentifiedTopicNodeImpl> onMarked) {
        assertThreadHasTopicsLock();
        // The caller must hold theTopicsLock. onMarked is called only for a topic that was newly
        // marked or for a placeholder node that was just created.
        final TopicNode existing = topicTree.findDescendant(path);

        // TopicImpl is tested before IdentifiedTopicNodeImpl, because a TopicImpl is also placed
        // in lists of identified nodes in this class.
        if (existing instanceof TopicImpl) {
            final TopicImpl topic = (TopicImpl) existing;
            if (!topic.isPotentialSessionPath()) {
                topic.setIsPotentialSessionPath(true);
                onMarked.accept(topic);
            }
            return topic;
        }
        else if (existing instanceof IdentifiedTopicNodeImpl) {
            // An existing placeholder is returned unchanged and not reported again.
            return (IdentifiedTopicNodeImpl) existing;
        }
        else {
            // A plain node or an empty path gets a new identified node with a fresh id.
            final IdentifiedTopicNodeImpl node =
                    new IdentifiedTopicNodeImpl(path, theTopicContext, topicIdGenerator.nextTopicId());
            // A plain node is swapped in place and loses its parent. Otherwise the node is added
            // together with any missing ancestors.
            if (existing != null) {
                replaceNode(existing, node);
                existing.setParent(null);
            }
            else {
                try {
                    // An invalid path here is a programming error and is turned into
                    // IllegalArgumentException.
                    addTopicNodeToTree(findParent(path), node);
                }
                catch (TopicAddInvalidPathException e) {
                    throw new IllegalArgumentException("Invalid potential session path " + path, e);
                }
            }
            onMarked.accept(node);
            return node;
        }
    }

    private void updateSessionPathsForRemovedTopics(final List<Topic> removed) {
        // The removed paths are mapped to their session paths, duplicates are dropped, and only
        // those that no longer have any target topic are unmarked. The unmarked nodes are not
        // reported to anyone.
        unmarkPotentialSessionPaths(removed.stream()
                .map(PathBinding::getPath)
                .map(branchMappingQuery::sessionPathsFor)
                .flatMap(Collection::stream)
                .distinct()
                .filter(sessionPath -> !branchMappingQuery.isPotentialSessionPathWithTargetTopic(sessionPath)), node -> { });
    }

    private void unmarkPotentialSessionPaths(
            Stream<String> paths, Consumer<? super IdentifiedTopicNodeImpl> onUmarked) {
        // Paths resolve to tree nodes. Topics are only unflagged and reported, never removed,
        // while placeholder nodes are kept in path order for removal; plain nodes and missing
        // paths are dropped.
        final List<IdentifiedTopicNodeImpl> sorted =
                paths.map(topicTree::findDescendant)
                        .filter(n -> {
                            if (n instanceof TopicImpl) {
                                ((TopicImpl) n).setIsPotentialSessionPath(false);
                                onUmarked.accept((TopicImpl) n);
                                return false;
                            }
                            else {
                                return n instanceof IdentifiedTopicNodeImpl;
                            }
                        })
                        .map(IdentifiedTopicNodeImpl.class::cast)
                        .sorted(Comparator.comparing(PathBinding::getPath))
                        .collect(Collectors.toList());
        if (sorted.isEmpty()) {
            return;
        }
        // Topics are never removable and plain nodes always are. A placeholder node is removable
        // only if it is one of the sorted nodes being unmarked.
        final Predicate<TopicNode> canRemove = new Predicate<TopicNode>() {
            private int i = 0;

            @Override
            public boolean test(final TopicNode t) {
                if (t instanceof Topic) {
                    return false;
                }
                if (!(t instanceof IdentifiedTopicNodeImpl)) {
                    return true;
                }
                // The cursor i only moves forward, so each test resumes where the last one
                // stopped. With sorted ["a/x", "a/y"], testing "a/y" skips "a/x", matches and
                // returns true; a later test of "a/x" compares below "a/y" and returns false.
                while (i < sorted.size()) {
                    final IdentifiedTopicNodeImpl peek = sorted.get(i);
                    final int c = t.getPath().compareTo(peek.getPath());
                    if (c < 0) {
                        return false;
                    }
                    else {
                        if (c == 0) {
                            return true;
                        }
                    }
                    i++;
                }
                return false;
            }
        };
        // The reduction is sequential and carries the last detached branch. Nodes under it are
        // skipped but still reported, and the combiner is never used.
        sorted.stream()
                .reduce((TopicNode) null, (lastRemovedBranch, n) -> {
                    TopicNode result;
                    if (lastRemovedBranch != null &&
                            ServerTopicPathUtilities.isParentOf(lastRemovedBranch.getPath(), n.getPath())) {
                        result = lastRemovedBranch;
                    }
                    else {
                        result = removePotentialSessionPathNode(n, canRemove);
                    }
                    onUmarked.accept(n);
                    return result;
                }, (x, y) -> {
                    throw new UnsupportedOperationException();
                });
    }

    private TopicNode removePotentialSessionPathNode(IdentifiedTopicNodeImpl node, Predicate<TopicNode> canRemove) {
        assertThreadHasTopicsLock();
        // A descendant that must stay keeps this path in the tree as a plain node, and the
        // identified node and its id are discarded.
        if (node.hasDescendant(n -> !canRemove.test(n), n -> false)) {
            replaceNode(node, new TopicNodeImpl(node.getPath(), theTopicContext));
            node.setParent(null);
            return null;
        }
        // Otherwise the highest removable ancestor's branch is detached and unindexed, exactly as
        // for topics in removeTopicFromTree.
        final TopicNode branchRoot = findRemovalRoot(node, canRemove);
        topicTree.removeTopicNodeFromIndex(branchRoot);
        branchRoot.getParent().detachChild(branchRoot);
        branchRoot.forEachDescendant(topicTree::removeTopicNodeFromIndex);
        return branchRoot;
    }

    @Override
    public final void updateOrAddPreservedReferenceTopic(
            String path,
            ReferenceSource matchedSource,
            TopicViewModel topicView,
            TopicSpecification specification,
            TopicViewEvaluationContextUpdate currentEvaluationContext,
            IBytes value) {
        // Only the reference topic's lock is taken here, not theTopicsLock. Adds and updates that
        // cannot be applied directly are queued for later.
        final Topic topic = topicTree.findTopic(path);
        if (topic instanceof ReferenceTopic) {
            final ReferenceTopic referenceTopic = (ReferenceTopic) topic;
            synchronized (referenceTopic.lock()) {
                assert !topic.isRemoved();
                if (referenceTopic.wasCreatedBy(matchedSource, topicView)) {
                    assert referenceTopic instanceof DerivedReferenceTopic;
                    // If an add for this path is still pending, the update joins the queue.
                    // Otherwise it is applied directly when the evaluation context allows it.
                    if (!theTopicViewPreservedAdds.queueUpdateIfPending(path, matchedSource, specification, topicView,
                            currentEvaluationContext, value)) {
                        if (referenceTopic.canBeUpdatedBy(currentEvaluationContext)) {
                            updateReferenceTopic(referenceTopic, topicView, currentEvaluationContext, null, value, null);
                        }
                    }
                    return;
                }
                // A reference topic from another source or view can only be displaced by a view
                // that may modify the path and takes precedence over the existing view.
                if (!viewCanAdd(topicView, path) || !viewCanReplace(topicView, referenceTopic)) {
                    LOG.debug(
                            "Topic view {} does not have permission to create a topic at {} or the precendence to " +
                                    "replace a topic that is already there",
                            topicView,
                            path);
                    return;
                }
            }
        }
        else if (topic != null || !viewCanAdd(topicView, path)) {
            // A non-reference topic at the path, or a view without modify permission, prevents the
            // add.
            LOG.debug(
                    "Topic view {} cannot create a topic at {} because there is already a non reference topic there " +
                            "or it does not have adequate permissions",
                    topicView,
                    path);
            return;
        }

        // The add or update is queued. It is applied later through
        // tryAddOrUpdatePreservedReferenceTopic.
        theTopicViewPreservedAdds.queueAddOrUpdate(
                path, matchedSource, specification, topicView, currentEvaluationContext, value);
    }

    @Override
    public final boolean tryAddOrUpdatePreservedReferenceTopic(
            String path,
            ReferenceSource matchedSource,
            TopicViewModel topicView,
            TopicSpecification specification,
            TopicViewEvaluationContextUpdate currentEvaluationContext,
            IBytes value) {
        // Returns false when the lock is busy, so nothing is applied until a later attempt.
        if (!theTopicsLock.tryLock()) {
            return false;
        }
        try {
            final Topic topic = topicTree.findTopic(path);
            if (topic instanceof ReferenceTopic) {
                final ReferenceTopic referenceTopic = (ReferenceTopic) topic;
                synchronized (referenceTopic.lock()) {
                    if (referenceTopic.wasCreatedBy(matchedSource, topicView)) {
                        // An in-place update needs the same source and view, a permitted context
                        // and a topic that has not been removed.
                        if (referenceTopic.canBeUpdatedBy(currentEvaluationContext) && !topic.isRemoved()) {
                            updateReferenceTopic(referenceTopic, topicView, currentEvaluationContext, null, value,
                                    null);
                            return true;
                        }
                    }
                }
            }
            // Any other case goes through addReferenceTopic, which repeats its own permission and
            // precedence checks and may still add nothing. true only means the lock was obtained.
            addReferenceTopic(path, matchedSource, specification, topicView, value);
            return true;
        }
        finally {
            theTopicsLock.unlock();
        }
    }

    private boolean viewCanAdd(TopicViewModel topicView, String path) {
        // The view's own principal is checked, not the calling thread's principal.
        if (!theAuthorisation.hasPathAccess(topicView.getAuthenticatedPrincipal(), MODIFY_TOPIC_PERMISSIONS, path)) {
            LOG.debug("Topic view {} did not have permission to modify the path {}", topicView, path);
            return false;
        }
        return true;
    }

    private boolean viewCanReplace(final TopicViewModel topicView, final ReferenceTopic topic) {
        // Precedence between the two views is decided entirely by the evaluation manager.
        return topicViewEvaluation.precedes(topicView, topic.getTopicView());
    }

    @Override
    public final InternalTopicSpecification<?> newInternalTopicSpecification(
            TopicType topicType, Map<String, String> properties) throws IllegalArgumentException {
        // Specification building is passed straight to the factory, and any
        // IllegalArgumentException it raises propagates.
        return topicSpecificationFactory.newInternalTopicSpecification(topicType, properties);
    }

    private static <T> CompletionStage<T> withDebugLogging(String description, CompletionStage<T> future) {
        // The completion handler is attached only if debug logging is enabled when the stage is
        // wrapped. The wrapped stage completes with the same result or failure.
        if (LOG.isDebugEnabled()) {
            return future.whenComplete((r, e) -> LOG.debug("{} -> {}", description, r, e));
        }
        return future;
    }

    @Override
    public final CompletionStage<RangeQueryResult> rangeQuery(Topic topic, RangeQueryParameters parameters) {
        // Any topic that is not TimeSeriesQueryable fails the stage with an incompatible time
        // series error.
        if (topic instanceof TimeSeriesQueryable) {
            return rangeQuery(topic, (TimeSeriesQueryable) topic, parameters);
        }
        return CompletableFutures.failedFuture(ErrorReasonException.incompatibleTimeSeriesTopicException(
                "Range query failed because topic '" + topic + "' is not a time series topic."));
    }

    /**
     * Creates a plain topic with a given topic id, path and removal monitor.
     */
    @FunctionalInterface
    private interface PlainTopicFactory {

        /**
         * Implementations from plainTopicFactory have already fixed the initial state and
         * specification. Only the id, path and removal monitor are supplied per call.
         */
        UniversalTopic newTopic(int topicId, String path, TopicRemovalMonitor removalMonitor)
                throws TopicAddSpecificationException;
    }

    @Override
    public void logSingleValueToTimeSeriesMappingMessage(String viewName) {
        LOG.warn("TOPIC_VIEW_SINGLE_VALUE_TO_TIME_SERIES", viewName);
    }

    /**
     * Asserts that the topic state held by each multiplexer is consistent.
     *
     * @throws IllegalStateException if any multiplexer reports an inconsistent
     *                               topic state
     */
    public void assertTopicStateIsConsistent() throws IllegalStateException {
        theTopicsLock.lock();
        try {
            // Each multiplexer state reports an inconsistency as a returned exception rather than
            // a thrown one. The first one found is rethrown, and the check runs while
            // theTopicsLock is held.
            multiplexerManager.map(state -> {
                        try {
                            state.assertTopicStateIsConsistent();
                            return null;
                        }
                        catch (IllegalStateException e) {
                            return e;
                        }
                    })
                    .stream()
                    .filter(e -> e != null)
                    .findAny()
                    .ifPresent(LambdaCheckedExceptionWorkarounds.rethrow(t -> {
                        throw t;
                    }));
        }
        finally {
            theTopicsLock.unlock();
        }
    }

    protected CompletionStage<RangeQueryResult> rangeQuery(
            Topic topic, TimeSeriesQueryable queryable, RangeQueryParameters parameters) {
        // The query runs synchronously on the calling thread, and its result is wrapped in a
        // completed stage. Subclasses may override this method.
        return CompletableFuture.completedFuture(queryable.query(parameters));
    }

    /**
     * Selects how strictly reuse of an existing topic is checked: the async add uses
     * PERMISSION_CHECK, while the synchronous add uses NULL_CHECK after its own path check.
     */
    private enum PermissionChecker {
        /**
         * The update check passes for the topic owner or for a principal with UPDATE_TOPIC on the
         * path. The modify check needs MODIFY_TOPIC on the path.
         */
        PERMISSION_CHECK {
            @Override
            void checkUpdatePermission(Topic topic, Authorisation authorisation) {
                final AuthenticatedPrincipal authenticatedPrincipal = CurrentPrincipal.currentPrincipal();
                if (!topic.isPrincipalAuthorised(authenticatedPrincipal) &&
                        !authorisation.hasPathAccess(
                                authenticatedPrincipal,
                                UPDATE_TOPIC_PERMISSIONS,
                                topic.getPath())) {
                    throw new AccessDeniedException("No permission to update topic " + topic.getPath());
                }
            }

            @Override
            void checkModifyPermission(String path, Authorisation authorisation) {
                if (!authorisation.hasPathAccess(CurrentPrincipal.currentPrincipal(), MODIFY_TOPIC_PERMISSIONS, path)) {
                    throw new AccessDeniedException(path);
                }
            }
        },
        /**
         * Both checks do nothing. checkReuseTopicPermissions still runs regardless of which
         * checker is chosen.
         */
        NULL_CHECK {
            @Override
            void checkUpdatePermission(Topic topic, Authorisation authorisation) {
            }

            @Override
            void checkModifyPermission(String path, Authorisation authorisation) {
            }
        };

        abstract void checkUpdatePermission(Topic topic, Authorisation authorisation);

        abstract void checkModifyPermission(String path, Authorisation authorisation);
    }
}
