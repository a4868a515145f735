package com.dortaria.diffusion.api.internal.topic;

import static com.dortaria.diffusion.StandaloneWiring.principal;
import static com.dortaria.diffusion.StandaloneWiring.string;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.cache.WeakValueCache;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.IncompatibleTopicException;
import com.dortaria.diffusion.client.features.IncompatibleTopicStateException;
import com.dortaria.diffusion.client.features.InvalidUpdateStreamException;
import com.dortaria.diffusion.client.features.TimeSeries.Event;
import com.dortaria.diffusion.client.features.TimeSeries.EventMetadata;
import com.dortaria.diffusion.client.features.TopicCreationResult;
import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.features.UpdateFailedException;
import com.dortaria.diffusion.client.features.control.topics.TopicControl.AddTopicResult;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.receiver.CommandService.ServiceCallback;
import com.dortaria.diffusion.command.commands.fetch.FetchTopicSizeInfo;
import com.dortaria.diffusion.constraint.ConstraintEvaluator;
import com.dortaria.diffusion.constraints.NoTopicConstraint;
import com.dortaria.diffusion.constraints.Unconstrained;
import com.dortaria.diffusion.data.InternalTopicSpecificationFactoryImpl;
import com.dortaria.diffusion.data.TimeSeriesTopic;
import com.dortaria.diffusion.data.TopicFactoryImpl;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.datatype.internal.BinaryDeltaType;
import com.dortaria.diffusion.datatype.internal.CborDataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.licence.TestLicence;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManagerImpl;
import com.dortaria.diffusion.persistence.replication.logging.FileRecoveryLogger;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;
import com.dortaria.diffusion.sessiontrees.BranchMappingQuery;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricsImpl;
import com.dortaria.diffusion.threads.ServerThreadPoolManager;
import com.dortaria.diffusion.timeseries.dsl.TimeSeriesRangeParserImpl;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters.QueryType;
import com.dortaria.diffusion.timeseries.update.TimeSeriesAppendRequest;
import com.dortaria.diffusion.timeseries.update.TimeSeriesTimestampAppendRequest;
import com.dortaria.diffusion.topic.TopicRemovalServicesImpl;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.TopicTreeImpl;
import com.dortaria.diffusion.topics.delay.store.DelayStoreImpl;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.removal.TopicRemovalManagerImpl;
import com.dortaria.diffusion.topics.removal.TopicRemovalPolicyServicesImpl;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParserImpl;
import com.dortaria.diffusion.topics.update.conditional.ConditionalUpdater;
import com.dortaria.diffusion.topics.update.conditional.ConditionalUpdaterImpl;
import com.dortaria.diffusion.topics.update.services.TimeSeriesAppendService;
import com.dortaria.diffusion.topics.update.services.TimeSeriesTimestampAppendService;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamAddTopicResponse;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;
import com.dortaria.diffusion.topics.views.management.TopicViewEvaluationImpl;
import com.dortaria.repackaged.picocontainer.MutablePicoContainer;
import com.dortaria.repackaged.picocontainer.PicoBuilder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The topic jobs through TopicManagerImpl, with the collaborators a standalone server without
 * persistence wires.
 */
class TopicManagerImplTest {

    /** A licence of the tests alone, allowing two topics. */
    private static final LicenceQuery TWO_TOPICS = new TestLicence(2);

    /** Everyone but "reader" holds every permission; "reader" may only read. */
    private static final Authorisation AUTHORISATION = new Authorisation() {
        @Override
        public boolean hasGlobalAccess(AuthenticatedPrincipal p, ImmutableEnumSet<GlobalPermission> permissions) {
            return !"reader".equals(p.getPrincipal());
        }

        @Override
        public boolean hasPathAccess(AuthenticatedPrincipal p, ImmutableEnumSet<PathPermission> permissions, String path) {
            return !"reader".equals(p.getPrincipal()) || Set.of(PathPermission.READ_TOPIC).containsAll(permissions);
        }
    };

    /** No session tree branch mappings. */
    private static final BranchMappingQuery NO_BRANCH_MAPPINGS = new BranchMappingQuery() {
        @Override
        public boolean belongsToSourceBranch(String path) {
            return false;
        }

        @Override
        public boolean isPotentialSessionPathWithTargetTopic(String sessionPath) {
            return false;
        }

        @Override
        public Set<String> sessionPathsFor(String topicPath) {
            return Set.of();
        }
    };

    private MutablePicoContainer container;
    private TopicServices topics;
    private TopicTree tree;
    private ConditionalUpdater updater;

    @BeforeEach
    void wire() {
        container = new PicoBuilder().withCaching().withConstructorInjection().build();
        container.addComponent(LicenceQuery.class, TWO_TOPICS)
            .addComponent(Authorisation.class, AUTHORISATION)
            .addComponent(BranchMappingQuery.class, NO_BRANCH_MAPPINGS)
            .addComponent(ServerThreadPoolManager.class)
            .addComponent(ConstraintEvaluator.class)
            .addComponent(DelayStoreImpl.class)
            .addComponent(ApplyDelayedOperations.class)
            .addComponent(InternalTopicSpecificationFactoryImpl.class)
            .addComponent(MultiplexerManagerImpl.class)
            .addComponent(TimeSeriesRangeParserImpl.class)
            .addComponent(TopicContextImpl.class)
            .addComponent(TopicFactoryImpl.class)
            .addComponent(TopicTreeImpl.class)
            .addComponent(TopicIdGeneratorImpl.class)
            .addComponent(TopicMetricsImpl.class)
            .addComponent(TopicRemovalPolicyServicesImpl.class)
            .addComponent(ServerTopicSelectorParserImpl.class)
            .addComponent(new WeakValueCache<>(60000L))
            .addComponent(TopicViewEvaluationImpl.class)
            .addComponent(FileRecoveryLogger.class)
            .addComponent(ConditionalUpdaterImpl.class)
            .addComponent(TopicManagerImpl.class)
            .addComponent(TopicRemovalManagerImpl.class)
            .addComponent(TopicRemovalServicesImpl.class)
            .addComponent(TimeSeriesAppendService.class)
            .addComponent(TimeSeriesTimestampAppendService.class);
        container.getComponent(TopicRemovalManagerImpl.class)
            .setTopicRemovalServices(container.getComponent(TopicRemovalServicesImpl.class));
        AccessControl.injectAuthorisation(AUTHORISATION);
        topics = container.getComponent(TopicServices.class);
        tree = container.getComponent(TopicTree.class);
        updater = container.getComponent(ConditionalUpdater.class);
    }

    @AfterEach
    void unwire() {
        AccessControl.injectAuthorisation(null);
    }

    private TopicSpecification spec(TopicType type, String... properties) {
        final Map<String, String> p = new HashMap<>();
        for (int i = 0; i < properties.length; i += 2) {
            p.put(properties[i], properties[i + 1]);
        }
        return topics.newInternalTopicSpecification(type, p);
    }

    private static IBytes delta(IBytes from, IBytes to) {
        return IBytes.toIBytes(BinaryDeltaType.INSTANCE.toBytes(BinaryDeltaType.INSTANCE.diff(from, to)));
    }

    private static <T> T get(CompletionStage<T> stage) throws Exception {
        return stage.toCompletableFuture().get();
    }

    private static Throwable failure(CompletionStage<?> stage) {
        return assertThrows(ExecutionException.class, () -> stage.toCompletableFuture().get()).getCause();
    }

    private UniversalTopic add(String path, TopicSpecification spec, UpdateConstraint constraint, IBytes value)
        throws Exception {
        return get(topics.addTopicAsync(path, OperationType.APPLICATION, spec, constraint, value)).getFirst();
    }

    @Test
    void addTopicWithValueAndReuseIt() throws Exception {
        final TopicSpecification spec = spec(TopicType.STRING);
        final UniversalTopic topic = add("a/b", spec, Unconstrained.get(), string("x"));

        assertEquals(string("x"), topic.getRetainedBinaryValue());
        assertEquals(topic, tree.findTopic("a/b"));
        assertEquals(topic, tree.getTopicById(topic.getTopicId()));
        assertEquals(AddTopicResult.EXISTS,
            get(topics.addTopicAsync("a/b", OperationType.APPLICATION, spec, Unconstrained.get(), string("y"))).getSecond());
        assertEquals(string("y"), topic.getRetainedBinaryValue());
    }

    @Test
    void addFailures() throws Exception {
        add("a", spec(TopicType.STRING), Unconstrained.get(), null);

        assertInstanceOf(TopicAddExistsMismatchException.class, failure(
            topics.addTopicAsync("a", OperationType.APPLICATION, spec(TopicType.INT64), Unconstrained.get(), null)));
        assertInstanceOf(TopicAddInvalidPathException.class, failure(
            topics.addTopicAsync("x//y", OperationType.APPLICATION, spec(TopicType.STRING), Unconstrained.get(), null)));
        assertInstanceOf(TopicAddConstraintFailureException.class, failure(
            topics.addTopicAsync("a", OperationType.APPLICATION, spec(TopicType.STRING), NoTopicConstraint.get(), null)));
        assertInstanceOf(TopicAddSpecificationException.class, failure(topics.addTopicAsync(
            "t", OperationType.APPLICATION, spec(TopicType.TIME_SERIES, "TIME_SERIES_EVENT_VALUE_TYPE", "string",
                "TIME_SERIES_RETAINED_RANGE", "forever"), Unconstrained.get(), null)));
    }

    @Test
    void addBeyondLicenceTopicLimitFails() throws Exception {
        add("a", spec(TopicType.STRING), Unconstrained.get(), null);
        add("b", spec(TopicType.STRING), Unconstrained.get(), null);

        assertInstanceOf(TopicAddLicenseLimitException.class, failure(
            topics.addTopicAsync("c", OperationType.APPLICATION, spec(TopicType.STRING), Unconstrained.get(), null)));
        assertNull(tree.findTopic("c"));
    }

    @Test
    void setValueAndApplyDelta() throws Exception {
        final UniversalTopic topic = add("a", spec(TopicType.STRING), Unconstrained.get(), null);
        get(updater.set("a", CborDataType.STRING, string("hello world"), Unconstrained.get()));

        get(updater.applyDelta(
            "a", CborDataType.STRING, delta(string("hello world"), string("hello there world")), Unconstrained.get()));

        assertEquals(string("hello there world"), topic.getRetainedBinaryValue());
    }

    @Test
    void setOfWrongTypeFails() throws Exception {
        final UniversalTopic topic = add("a", spec(TopicType.STRING), Unconstrained.get(), string("x"));

        assertInstanceOf(IncompatibleTopicException.class,
            failure(updater.set("a", CborDataType.INT64, IBytes.toIBytes(CborDataType.INT64.toBytes(1L)), Unconstrained.get())));
        assertEquals(string("x"), topic.getRetainedBinaryValue());

        add("v", spec(TopicType.STRING, "VALIDATE_VALUES", "true"), Unconstrained.get(), null);
        assertInstanceOf(UpdateFailedException.class, failure(updater.set(
            "v", CborDataType.STRING, IBytes.toIBytes(CborDataType.INT64.toBytes(1L)), Unconstrained.get())));
    }

    @Test
    void updateStreamSetsAndAppliesDeltasUntilStale() throws Exception {
        final UpdateStreamAddTopicResponse response = get(topics.addTopicAndCreateUpdateStream(
            "a", spec(TopicType.STRING), Unconstrained.get(), string("one")));
        final UpdateStreamId stream = response.getStreamId();
        assertEquals(TopicCreationResult.CREATED, response.getResult());

        get(topics.streamSetValue(stream, string("two")));
        get(topics.streamApplyDelta(stream, delta(string("two"), string("two and three"))));
        get(topics.isUpdateStreamValid(stream));
        assertEquals(string("two and three"), ((UniversalTopic) tree.findTopic("a")).getRetainedBinaryValue());

        get(updater.set("a", CborDataType.STRING, string("four"), Unconstrained.get()));
        assertInstanceOf(InvalidUpdateStreamException.class, failure(topics.streamSetValue(stream, string("five"))));
        assertInstanceOf(InvalidUpdateStreamException.class, failure(topics.isUpdateStreamValid(stream)));
    }

    @Test
    void nonStreamDeltaMakesStreamStale() throws Exception {
        final UpdateStreamId stream = get(topics.addTopicAndCreateUpdateStream(
            "a", spec(TopicType.STRING), Unconstrained.get(), string("one"))).getStreamId();

        get(updater.applyDelta("a", CborDataType.STRING, delta(string("one"), string("one two")), Unconstrained.get()));

        assertInstanceOf(InvalidUpdateStreamException.class, failure(topics.isUpdateStreamValid(stream)));
    }

    @Test
    void timeSeriesStreamDeltaAppendsEvent() throws Exception {
        final TopicSpecification spec = spec(TopicType.TIME_SERIES, "TIME_SERIES_EVENT_VALUE_TYPE", "string");
        final UpdateStreamId stream =
            get(topics.addTopicAndCreateUpdateStream("ts", spec, Unconstrained.get(), string("abc"))).getStreamId();
        final UpdateStreamId empty =
            get(topics.addTopicAndCreateUpdateStream("empty", spec, Unconstrained.get(), null)).getStreamId();

        get(topics.streamApplyDelta(stream, delta(string("abc"), string("abcd"))));
        assertEquals(List.of(string("abc"), string("abcd")), get(topics.rangeQuery(tree.findTopic("ts"),
            RangeQueryParameters.ENTIRE_RANGE)).events().stream().map(Event::value).toList());
        assertInstanceOf(IncompatibleTopicStateException.class,
            failure(topics.streamApplyDelta(empty, delta(string("abc"), string("abcd")))));
    }

    private TimeSeriesTopic timeSeries(String path, String... properties) throws Exception {
        final String[] p = Arrays.copyOf(properties, properties.length + 2);
        p[properties.length] = "TIME_SERIES_EVENT_VALUE_TYPE";
        p[properties.length + 1] = "string";
        return (TimeSeriesTopic) add(path, spec(TopicType.TIME_SERIES, p), Unconstrained.get(), null);
    }

    private static <R> CompletableFuture<R> call(Consumer<ServiceCallback<R>> service) {
        final CompletableFuture<R> result = new CompletableFuture<>();
        service.accept(new ServiceCallback<R>() {
            @Override
            public void respond(R response) {
                result.complete(response);
            }

            @Override
            public void fail(ErrorReason reason, String description) {
                result.completeExceptionally(new IllegalStateException(reason + ": " + description));
            }
        });
        return result;
    }

    @Test
    void appendThroughServicesAndEdit() throws Exception {
        final TimeSeriesTopic topic = timeSeries("ts");
        final TimeSeriesAppendService append = container.getComponent(TimeSeriesAppendService.class);
        final TimeSeriesTimestampAppendService appendAt = container.getComponent(TimeSeriesTimestampAppendService.class);

        final EventMetadata first = get(call(c -> append.onRequest(
            principal("writer"), new TimeSeriesAppendRequest("ts", CborDataType.STRING, string("e0")), c)));
        final EventMetadata second = get(call(c -> appendAt.onRequest(principal("writer"),
            new TimeSeriesTimestampAppendRequest("ts", CborDataType.STRING, string("e1"), first.timestamp() + 5), c)));
        assertEquals("writer", first.author());
        assertEquals(first.timestamp() + 5, second.timestamp());
        assertTrue(second.sequence() > first.sequence());

        final Throwable older = failure(TopicManagerImplTest.<EventMetadata>call(c -> appendAt.onRequest(principal("writer"),
            new TimeSeriesTimestampAppendRequest("ts", CborDataType.STRING, string("e2"), first.timestamp()), c)));
        assertTrue(older.getMessage().contains("older"), older.getMessage());

        final EventMetadata edit = get(topics.edit(
            topic, "editor", CborDataType.STRING, string("e0'"), first.sequence(), m -> { }));
        final List<Event<IBytes>> latest = get(topics.rangeQuery(
            topic, RangeQueryParameters.DEFAULT_RANGE_QUERY.withQueryType(QueryType.LATEST_EDITS))).events();
        assertEquals(List.of(edit.sequence(), second.sequence()), latest.stream().map(Event::sequence).toList());
        assertEquals(first.sequence(), latest.get(0).originalEvent().sequence());
        assertEquals(string("e0'"), latest.get(0).value());
    }

    @Test
    void appendWithoutUpdatePermissionIsDenied() throws Exception {
        final TimeSeriesTopic topic = timeSeries("ts");
        final TimeSeriesAppendService append = container.getComponent(TimeSeriesAppendService.class);

        try (CurrentPrincipal.RestoreAuthentication ra = CurrentPrincipal.withAuthenticatedPrincipal(principal("reader"))) {
            assertThrows(AccessDeniedException.class, () -> TopicManagerImplTest.<EventMetadata>call(c -> append.onRequest(principal("reader"),
                new TimeSeriesAppendRequest("ts", CborDataType.STRING, string("e0")), c)));
        }
        assertEquals(FetchTopicSizeInfo.NO_TOPIC_SIZE_INFO, topic.getSizeInfo());
    }

    @Test
    void retentionAndRangeQuery() throws Exception {
        final TimeSeriesTopic topic = timeSeries("ts", "TIME_SERIES_RETAINED_RANGE", "limit 3");
        for (int i = 0; i < 5; i++) {
            get(topics.append(topic, "w", CborDataType.STRING, string("v" + i)));
        }

        assertEquals(List.of(string("v2"), string("v3"), string("v4")), get(topics.rangeQuery(
            topic, RangeQueryParameters.ENTIRE_RANGE)).events().stream().map(Event::value).toList());
        assertEquals(List.of(string("v4")), get(topics.rangeQuery(
            topic, RangeQueryParameters.ENTIRE_RANGE.withLimit(1))).events().stream().map(Event::value).toList());
        assertEquals(3, topic.getSizeInfo().getValueCount());
        assertEquals(string("v4").length(), topic.getSizeInfo().getValueSize());

        final UniversalTopic notTimeSeries = add("s", spec(TopicType.STRING), Unconstrained.get(), null);
        assertTrue(failure(topics.rangeQuery(notTimeSeries, RangeQueryParameters.ENTIRE_RANGE)) != null);
    }

    @Test
    void fetchValueAndSize() throws Exception {
        final UniversalTopic topic = add("a", spec(TopicType.STRING), Unconstrained.get(), string("abc"));
        final UniversalTopic empty = add("b", spec(TopicType.STRING), Unconstrained.get(), null);

        assertEquals(string("abc"), topic.getRetainedBinaryValue());
        assertEquals(string("abc").length(), topic.getSizeInfo().getValueSize());
        assertNull(empty.getRetainedBinaryValue());
        assertEquals(FetchTopicSizeInfo.NO_TOPIC_SIZE_INFO, empty.getSizeInfo());
    }

    @Test
    void removeTopics() throws Exception {
        final UniversalTopic a = add("x/a", spec(TopicType.STRING), Unconstrained.get(), null);
        final UniversalTopic b = add("x/b", spec(TopicType.STRING), Unconstrained.get(), null);

        assertTrue(get(topics.removeTopicAsync(a, OperationType.APPLICATION)));
        assertFalse(get(topics.removeTopicAsync(a, OperationType.APPLICATION)));
        assertNull(tree.findTopic("x/a"));
        assertEquals(1, topics.removeNonReplicatedNonReferenceTopics(new InternalTopicSelector() {
            @Override
            public String getExpression() {
                return "?x/";
            }

            @Override
            public boolean selects(String path) {
                return path.startsWith("x/");
            }

            @Override
            public void forEachPathPrefix(Consumer<String> consumer) {
                consumer.accept("x");
            }
        }, OperationType.APPLICATION));
        assertNull(tree.findDescendant("x"));
        assertNull(tree.getTopicById(b.getTopicId()));

        final UniversalTopic c = add("c", spec(TopicType.STRING), Unconstrained.get(), null);
        final UniversalTopic d = add("d", spec(TopicType.STRING), Unconstrained.get(), null);
        try (CurrentPrincipal.RestoreAuthentication ra = CurrentPrincipal.withAuthenticatedPrincipal(principal("reader"))) {
            assertEquals(0, get(topics.removeTopicsAsync(List.of(c, d), OperationType.APPLICATION)));
        }
        assertEquals(2, get(topics.removeTopicsAsync(List.of(c, d), OperationType.APPLICATION)));
    }

    @Test
    void idleTopicIsRemovedByItsPolicy() throws Exception {
        add("a", spec(TopicType.STRING, "REMOVAL", "idle 50ms"), Unconstrained.get(), null);

        final long deadline = System.currentTimeMillis() + 5000;
        while (tree.findTopic("a") != null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertNull(tree.findTopic("a"));
    }
}
