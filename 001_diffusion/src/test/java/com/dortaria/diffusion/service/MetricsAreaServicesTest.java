/*
 * Tests the command services of metrics, alerts, gateways, remote servers, session locks and
 * metric collectors, plus several file stores. Each server() call builds a fresh PicoContainer
 * from the same temporary home directory and Prometheus registry. Several tests chain calls on
 * separate containers, so every step reads what the previous step persisted. Requests go through
 * call(), which looks a service up by class, runs onRequest as a session with a chosen protocol
 * version, and records the answer in a Reply. withViewServerOnly swaps in an authorisation that
 * grants only VIEW_SERVER, so the test can tell which services need more than read access.
 */
package com.dortaria.diffusion.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.api.internal.topic.TopicIdGeneratorImpl;
import com.dortaria.diffusion.cache.WeakValueCache;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.control.RemoteServers.RemoteServer.Type;
import com.dortaria.diffusion.client.features.control.topics.SessionTrees.BranchMappingTable;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.types.*;
import com.dortaria.diffusion.clients.impl.*;
import com.dortaria.diffusion.clients.properties.SessionIndexImpl;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.gateway.*;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.commands.sessionlocks.*;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.receiver.CommandService.ServiceCallback;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.gateway.*;
import com.dortaria.diffusion.metrics.alerts.*;
import com.dortaria.diffusion.metrics.alerts.parser.MetricAlertParser;
import com.dortaria.diffusion.persistence.file.*;
import com.dortaria.diffusion.persistence.serialisers.*;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.server.security.authorisation.enforcement.*;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;
import com.dortaria.diffusion.server.start.DirectoriesImpl;
import com.dortaria.diffusion.servers.*;
import com.dortaria.diffusion.session.impl.SessionIdImpl;
import com.dortaria.diffusion.sessionlocks.*;
import com.dortaria.diffusion.sessiontrees.BranchMappingImpl;
import com.dortaria.diffusion.sessiontrees.BranchMappingTableImpl;
import com.dortaria.diffusion.statistics.*;
import com.dortaria.diffusion.statistics.DiffusionMetricRegistry.RegistrationOptions;
import com.dortaria.diffusion.statistics.metriccollectors.*;
import com.dortaria.diffusion.statistics.metriccollectors.service.*;
import com.dortaria.diffusion.statistics.metrics.MetricsServicesImpl;
import com.dortaria.diffusion.statistics.metrics.service.*;
import com.dortaria.diffusion.topics.TopicTreeImpl;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParserImpl;
import com.dortaria.diffusion.topics.views.*;
import com.dortaria.diffusion.topics.views.management.TopicViewEvaluationImpl;
import com.dortaria.diffusion.types.ErrorReportList;
import com.dortaria.repackaged.picocontainer.*;

import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.Gauge;

import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command services of metrics, alerts, gateways, remote servers, session locks and metric
 * collectors, and the file stores, with their collaborators registered as the standalone server
 * registers them. A new container on the same directory is a restarted server.
 */
class MetricsAreaServicesTest {
    /**
     * Principal used for authenticated calls; its name is what the topic view test expects to find
     * on a restored view. The stub in withViewServerOnly ignores the "OPERATORS" role.
     */
    private static final AuthenticatedPrincipal OPERATOR = new AuthenticatedPrincipal() {
        @Override
        public String getPrincipal() {
            return "operator";
        }

        @Override
        public Set<String> getAssignedRoles() {
            return Set.of("OPERATORS");
        }
    };

    /**
     * JUnit creates one directory per test; every container built in that test shares it, which is
     * what makes a new container act as a restart.
     */
    @TempDir
    Path home;

    /**
     * One Prometheus registry for all containers of a test, so gauges registered on it directly
     * are visible to the GetMetricsService of any container.
     */
    private final CollectorRegistry registry = new CollectorRegistry();

    private MutablePicoContainer server() {
        // Caching gives one instance of each component per container, and constructor injection
        // fills constructor parameters from the other registered components. The lifecycle option
        // makes container.start() call the components' start methods.
        final MutablePicoContainer container =
            new PicoBuilder().withCaching().withConstructorInjection().withLifecycle().build();
        // The directories are derived from the temporary home with empty properties, so file
        // stores of successive containers resolve the same locations.
        container.addComponent(new DirectoriesImpl(new BootstrapConfig(home, new Properties()))).addComponent(registry);
        // Added as a ready instance, like the directories and registry, rather than as a class for
        // the container to construct.
        container.addComponent(new WeakValueCache<>(60000L));
        // Pico resolves dependencies when a component is first requested, so the order of this
        // list does not matter for injection, only that every needed collaborator is in it.
        List.of(MetricAlertFileStoreImpl.class, MetricAlertManager.class, MetricAlertParser.class,
            MetricAlertPersistenceSerialiser.class, MetricAlertServicesImpl.class, ListMetricAlertsService.class,
            SetMetricAlertService.class, RemoveMetricAlertService.class, SessionIndexImpl.class,
            ServerTopicSelectorParserImpl.class, SessionMetricCollectorFileStoreImpl.class,
            SessionMetricCollectorPersistenceSerialiser.class, TopicMetricCollectorFileStoreImpl.class,
            TopicMetricCollectorIndexImpl.class, TopicMetricCollectorPersistenceSerialiser.class,
            SessionMetricCollectorMatcherImpl.class, TopicMetricCollectorMatcherImpl.class,
            ListSessionMetricCollectorsService.class, ListTopicMetricCollectorsService.class,
            PutSessionMetricCollectorService.class, PutTopicMetricCollectorService.class,
            RemoveSessionMetricCollectorService.class, RemoveTopicMetricCollectorService.class,
            RemoteServerFileStoreImpl.class, RemoteServerPersistenceSerialiser.class, RemoteServerServicesImpl.class,
            CreateRemoteServerService.class, ListRemoteServersService.class, RemoveRemoteServerService.class,
            ServerSessionLocksImpl.class, GetSessionLockService.class, GetSessionLocksService.class,
            ClientManagerImpl.class, ClientSessionsImpl.class, GatewayClientFileStoreImpl.class,
            GatewayClientPersistenceSerialiser.class, GatewayServicesImpl.class, GatewayClientRequestService.class,
            GatewayRegistrationService.class, GatewayValidationService.class, GetGatewayClientsService.class,
            RegisterGatewayClientService.class, RemoveGatewayClientService.class,
            BranchMappingTableFileStoreImpl.class, BranchMappingTablePersistenceSerialiser.class,
            PrometheusMetricsServicesImpl.class, GetMetricsService.class, DiffusionMetricRegistryImpl.class,
            MeasuredEntityClassMetricsCollator.class, MetricsServicesImpl.class,
            GetMeasuredEntityClassMetricsService.class, GetServerMetricsService.ServerMetricsSupplier.class,
            GetServerMetricsService.class, TopicViewParserImpl.class, TopicViewPersistenceSerialiser.class,
            TopicViewFileStoreImpl.class, ServerConfigImpl.class, SessionMetricsImpl.class, TopicMetricsImpl.class,
            RemoteServerManagerImpl.class, RemoteServerTopicManagerFactoryImpl.class, TopicViewEvaluationImpl.class,
            TopicTreeImpl.class, TopicIdGeneratorImpl.class).forEach(container::addComponent);
        // Started before any lookup so components with lifecycle hooks run them before a service
        // is called.
        container.start();
        return container;
    }

    /** Calls a service as a session of protocol 25; the reply is recorded. */
    private static Reply call(MutablePicoContainer server, Class<?> service, Object request) {
        // Protocol 25 is the default version, used by every call that does not test
        // version-dependent behaviour.
        return call(server, service, ProtocolVersion.PROTOCOL_25_VERSION, request);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Reply call(MutablePicoContainer server, Class<?> service, ProtocolVersion version, Object request) {
        // Fixed caller description: session id (1, 2) and the requested protocol version.
        final SessionDescription caller = new SessionDescription() {
            @Override
            public SessionId getSessionId() {
                return new SessionIdImpl(1, 2);
            }

            @Override
            public ProtocolVersion getProtocolVersion() {
                return version;
            }
        };
        final Reply reply = new Reply();
        ((CommandService) server.getComponent(service)).onRequest(version == null ? null : caller, request, reply);
        return reply;
    }

    @Test
    void metricAlertsAreSetListedAndRemovedAcrossARestart() {
        // Each server() call is a new container on the same home, so set, set, remove and list
        // each run on a freshly restarted server.
        final SetMetricAlertResult set = call(server(), SetMetricAlertService.class,
            new SetMetricAlertRequest("threads", "jvm_threads > 500 topic a/b")).response();
        // An empty error list means the specification was accepted.
        assertEquals(List.of(), set.getErrors());
        call(server(), SetMetricAlertService.class, new SetMetricAlertRequest("heap", "heap_used >= 1e9 topic a/h"));
        call(server(), RemoveMetricAlertService.class, "threads");
        // Only "heap" survives: "threads" was removed on an earlier container, which shows
        // removals persist as well as additions.
        final ListMetricAlertsResult list = call(server(), ListMetricAlertsService.class, null).response();
        assertEquals(List.of(new SetMetricAlertRequest("heap", "heap_used >= 1e9 topic a/h")), list.getAlerts());
    }

    @Test
    void badAlertSpecificationAnswersItsErrors() {
        final MutablePicoContainer server = server();
        final SetMetricAlertResult result =
            call(server, SetMetricAlertService.class, new SetMetricAlertRequest("x", "9bad ~ ten topic /a")).response();
        // All four errors come back together, so the parser carries on after the first one. The
        // columns are 1-based: in "9bad ~ ten topic /a" the '~' is at 6, "ten" at 8 and "/a" at
        // 18.
        assertEquals("[Invalid metric name '9bad' at line 1 column 1, Invalid comparison '~' at line 1 column 6, "
            + "Invalid number 'ten' at line 1 column 8, Invalid topic path '/a' at line 1 column 18]",
            result.getErrors().toString());
        // A specification that ends after "topic" with no path gives exactly one error.
        assertEquals(1, call(server, SetMetricAlertService.class, new SetMetricAlertRequest("x", "m > 1 topic"))
            .<SetMetricAlertResult>response().getErrors().size());
        // Neither invalid request left an alert in the manager.
        assertTrue(server.getComponent(MetricAlertManager.class).getAlerts().isEmpty());
    }

    @Test
    void viewServerMayReadButNotChange() {
        final MutablePicoContainer server = server();
        // No gateway client session exists for this key in the test container.
        final GatewayClientKey key = new GatewayClientKey("adapter", "a1");
        withViewServerOnly(() -> {
            // Setting an alert changes server state, so VIEW_SERVER alone is refused with an
            // exception rather than a failure reply.
            assertThrows(AccessDeniedException.class,
                () -> call(server, SetMetricAlertService.class, new SetMetricAlertRequest("x", "m > 1 topic t")));
            // UPDATE_CONFIGURATION is refused before any session lookup, while GET_STATUS below
            // passes the permission check and only then fails with NO_SUCH_SESSION.
            assertThrows(AccessDeniedException.class, () -> call(server, GatewayClientRequestService.class,
                new GatewayClientRequest(key, new GatewayRequest(GatewayRequest.Type.UPDATE_CONFIGURATION, "{}"))));
            assertEquals(ErrorReason.NO_SUCH_SESSION, call(server, GatewayClientRequestService.class,
                new GatewayClientRequest(key, new GatewayRequest(GatewayRequest.Type.GET_STATUS, ""))).reason);
            // With no locks acquired, a single lookup answers NONE and the full listing an empty
            // map.
            assertEquals(GetSessionLockResult.NONE, call(server, GetSessionLockService.class, "lock").response());
            assertEquals(Map.of(),
                call(server, GetSessionLocksService.class, null).<GetSessionLocksResult>response().getDetails());
        });
    }

    @Test
    void metricCollectorsArePutListedAndRemovedAcrossARestart() {
        // A session collector filter that parses yields an empty error list.
        final ErrorReportList put = call(server(), PutSessionMetricCollectorService.class,
            new SessionMetricCollectorImpl("eu", "$Country = 'FR'")).response();
        assertEquals(List.of(), put.getErrors());
        call(server(), PutTopicMetricCollectorService.class, new TopicMetricCollectorImpl("prices", "regex:p/.*"));
        call(server(), PutTopicMetricCollectorService.class, new TopicMetricCollectorImpl("fx", "fx"));
        // "fx" is removed on a later container, so the final list holds only "prices".
        call(server(), RemoveTopicMetricCollectorService.class, "fx");
        final SessionMetricCollectorList sessions =
            call(server(), ListSessionMetricCollectorsService.class, null, null).response();
        // Collectors print as "name: filter".
        assertEquals("[eu: $Country = 'FR']", sessions.getCollectors().toString());
        final TopicMetricCollectorList topics = call(server(), ListTopicMetricCollectorsService.class, null, null)
            .response();
        assertEquals("[prices: regex:p/.*]", topics.getCollectors().toString());
    }

    @Test
    void invalidCollectorFilterOrSelectorIsRefused() {
        final MutablePicoContainer server = server();
        // An unparsable session filter is answered in the error list of a normal response.
        final ErrorReportList errors = call(server, PutSessionMetricCollectorService.class,
            new SessionMetricCollectorImpl("bad", "$Country =")).response();
        assertEquals(1, errors.getErrors().size());
        // An invalid topic selector instead takes the fail path with INVALID_DATA, so the two
        // collector kinds report bad input differently.
        assertEquals(ErrorReason.INVALID_DATA,
            call(server, PutTopicMetricCollectorService.class, new TopicMetricCollectorImpl("bad", "a//b")).reason);
        // Neither invalid collector reached the matcher.
        assertEquals(List.of(), server.getComponent(TopicMetricCollectorMatcherImpl.class).getCollectors());
    }

    @Test
    void remoteServersAreCreatedListedByProtocolAndRemovedAndATakenNameOrBadUrlIsRefused() {
        call(server(), CreateRemoteServerService.class,
            new RemoteServerDefinition("p", Type.PRIMARY_INITIATOR, "ws://127.0.0.1:1"));
        call(server(), CreateRemoteServerService.class,
            new RemoteServerDefinition("s", Type.SECONDARY_INITIATOR, "ws://127.0.0.1:2"));
        // An acceptor is created with an empty URL and then removed, so it must not appear in
        // either listing.
        call(server(), CreateRemoteServerService.class, new RemoteServerDefinition("a", Type.SECONDARY_ACCEPTOR, ""));
        call(server(), RemoveRemoteServerService.class, "a");
        final ListRemoteServersResult all = call(server(), ListRemoteServersService.class, null).response();
        assertEquals("[p PRIMARY_INITIATOR ws://127.0.0.1:1, s SECONDARY_INITIATOR ws://127.0.0.1:2]",
            all.getServers().toString());
        // A protocol 10 caller is shown only the secondary initiator; the primary initiator is
        // filtered out of its listing.
        final ListRemoteServersResult old =
            call(server(), ListRemoteServersService.class, ProtocolVersion.PROTOCOL_10_VERSION, null).response();
        assertEquals("[s SECONDARY_INITIATOR ws://127.0.0.1:2]", old.getServers().toString());
        final CreateRemoteServerResult refused = call(server(), CreateRemoteServerService.class,
            new RemoteServerDefinition("p", Type.SECONDARY_INITIATOR, "not a url")).response();
        assertEquals("[Remote server 'p' already exists at line 0 column 0, Invalid URL 'not a url' at line 0 column 0]",
            refused.getErrors().toString());
    }

    @Test
    void gatewayClientsAreRegisteredValidatedListedAndRemovedAcrossARestart() {
        final GatewayClientKey known = new GatewayClientKey("adapter", "a1");
        final GatewayClientKey other = new GatewayClientKey("adapter", "a2");
        // The known client is registered through the service, then checked on a new container.
        call(server(), RegisterGatewayClientService.class, known);
        // Registering an already known key through the registration service reports isNewClient()
        // as false.
        assertFalse(call(server(), GatewayRegistrationService.class, new GatewayClient(known))
            .<GatewayRegistrationResponse>response().isNewClient());
        // "other" is registered by the registration service and then removed, so validation must
        // fail for it afterwards.
        call(server(), GatewayRegistrationService.class, new GatewayClient(other));
        call(server(), RemoveGatewayClientService.class, other);
        // The known client validates with "SERVER" and "h", while the removed one fails even with
        // empty strings.
        assertTrue(call(server(), GatewayValidationService.class, new GatewayValidationRequest(known, "SERVER", "h"))
            .<Gateway.GatewayValidationResponse>response().isValid());
        assertFalse(call(server(), GatewayValidationService.class, new GatewayValidationRequest(other, "", ""))
            .<Gateway.GatewayValidationResponse>response().isValid());
        assertEquals(List.of(known),
            call(server(), GetGatewayClientsService.class, null).<GatewayClientList>response().getClients());
    }

    @Test
    void metricsAreReadFromTheRegistryAndPrometheus() {
        final MutablePicoContainer server = server();
        final DiffusionMetricRegistry metrics = server.getComponent(DiffusionMetricRegistry.class);
        // The supplier is added as a listener so it learns of the registrations below; without
        // this the server metrics would not include them.
        metrics.addListener(server.getComponent(GetServerMetricsService.ServerMetricsSupplier.class));
        final AtomicLong sessions = new AtomicLong(3);
        // The "sessions" value reads the AtomicLong on each call, while "bytes" is fixed at 10.
        metrics.register(new MeasuredEntityName("server", Map.of()), Map.of("sessions", sessions::get, "bytes", () -> 10),
            RegistrationOptions.DEFAULT);
        metrics.register(new MeasuredEntityName("topic", Map.of("path", "a")), Map.of("updates", () -> 9),
            RegistrationOptions.DEFAULT);
        // Only the entity of class "server" appears in the server metrics; the "topic" entity does
        // not.
        assertEquals("[(server, [bytes, sessions])]",
            call(server, GetServerMetricsService.class, null, null).<ServerMetrics>response().getEntities().toString());
        sessions.set(4);
        // The value is read on each request: after set(4), index 1 of the first row, the
        // "sessions" column, holds 4.
        assertEquals(4, call(server, GetServerMetricsService.class, null, null).<ServerMetrics>response()
            .getValues().get(0)[1]);
        final MeasuredEntityClassMetrics topics = call(server, GetMeasuredEntityClassMetricsService.class,
            new MeasuredEntityClassMetricsRequest("default", "topic")).response();
        // For class "topic" the single entity has attributes {path=a} and its one value,
        // "updates", is 9.
        assertEquals("[updates] {path=a} 9", topics.getNames() + " " + topics.getEntities().get(0).getFirst() + " "
            + topics.getEntities().get(0).getSecond()[0]);

        // Gauges registered straight on the shared Prometheus registry; the request below names
        // only "queue_depth".
        Gauge.build("queue_depth", "Queued messages").register(registry).set(3);
        Gauge.build("sessions", "Sessions").register(registry).set(7);
        final MetricsResultImpl result =
            call(server, GetMetricsService.class, new SerializableMetricsRequest(Set.of("queue_depth"))).response();
        assertEquals(3.0, result.getFamilies().get(0).samples.get(0).value);
        // The "sessions" gauge is left out, so exactly one family comes back, with the value 3.0.
        assertEquals(1, result.getFamilies().size());
    }

    @Test
    void branchMappingTableAndTopicViewStoresRestoreWhatTheyHold() throws Exception {
        // The stores are used directly, without a service, and restored on a new container to show
        // what was written.
        final BranchMappingTableFileStoreImpl tables = server().getComponent(BranchMappingTableFileStoreImpl.class);
        tables.add(new BranchMappingTableImpl("s/a",
            List.of(new BranchMappingImpl("$Team = 'red'", "t/red"), new BranchMappingImpl("all", "t/o"))));
        tables.add(new BranchMappingTableImpl("s/b", List.of(new BranchMappingImpl("all", "t/b"))));
        tables.remove("s/b");
        final List<BranchMappingTable> restoredTables = new ArrayList<>();
        server().getComponent(BranchMappingTableFileStoreImpl.class).restore(restoredTables::add);
        assertEquals("s/a [$Team = 'red' -> t/red, all -> t/o]",
            restoredTables.get(0).getSessionTreeBranch() + " " + restoredTables.get(0).getBranchMappings());
        // "s/b" was added and then removed, so exactly one table comes back, with its mappings in
        // order.
        assertEquals(1, restoredTables.size());

        // Adding under an authenticated principal records that principal on the stored view, as
        // the later assertion on "operator" shows.
        try (CurrentPrincipal.RestoreAuthentication r = CurrentPrincipal.withAuthenticatedPrincipal(OPERATOR)) {
            // The store and the parser come from two separate containers on the same home, so the
            // view is written by one and restored by a third.
            server().getComponent(TopicViewFileStoreImpl.class)
                .add(server().getComponent(TopicViewParser.class).parse("v", "map regex:a/.* to b/<path(1)>"));
        }
        final List<TopicViewModel> views = new ArrayList<>();
        server().getComponent(TopicViewFileStoreImpl.class).restore(views::add);
        assertEquals("operator", views.get(0).getAuthenticatedPrincipal().getPrincipal());
        // The view maps "a/x" matched by regex:a/.* to "b/x", as the template "b/<path(1)>"
        // produces.
        assertEquals("b/x", views.get(0).targetPath("a/x"));
    }

    /** Runs a task as a principal holding VIEW_SERVER alone. */
    private static void withViewServerOnly(Runnable task) {
        // Grants global access only when the required set is empty or just VIEW_SERVER, and grants
        // every path request.
        AccessControl.injectAuthorisation(new Authorisation() {
            @Override
            public boolean hasGlobalAccess(AuthenticatedPrincipal p, ImmutableEnumSet<GlobalPermission> permissions) {
                return Set.of(GlobalPermission.VIEW_SERVER).containsAll(permissions);
            }

            @Override
            public boolean hasPathAccess(AuthenticatedPrincipal p, ImmutableEnumSet<PathPermission> permissions,
                String path) {
                return true;
            }
        });
        // The try-with-resources closes the principal scope before the finally runs, and the
        // finally clears the authorisation even when the task throws.
        try (CurrentPrincipal.RestoreAuthentication r = CurrentPrincipal.withAuthenticatedPrincipal(OPERATOR)) {
            task.run();
        }
        finally {
            AccessControl.injectAuthorisation(null);
        }
    }

    /** Records the reply. */
    private static final class Reply implements ServiceCallback<Object> {
        /**
         * Last value passed to respond; it stays null when the service fails instead.
         */
        private Object response;
        /**
         * Last failure reason; it stays null on success, and the description is not kept.
         */
        private ErrorReason reason;

        @SuppressWarnings("unchecked")
        <T> T response() {
            return (T) response;
        }

        @Override
        public void respond(Object r) {
            response = r;
        }

        @Override
        public void fail(ErrorReason errorReason, String description) {
            reason = errorReason;
        }
    }
}
