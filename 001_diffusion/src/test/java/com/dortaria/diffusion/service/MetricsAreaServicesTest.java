package com.dortaria.diffusion.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.receiver.CommandService.ServiceCallback;
import com.dortaria.diffusion.metrics.alerts.ListMetricAlertsResult;
import com.dortaria.diffusion.metrics.alerts.MetricAlert;
import com.dortaria.diffusion.metrics.alerts.SetMetricAlertRequest;
import com.dortaria.diffusion.metrics.alerts.SetMetricAlertResult;
import com.dortaria.diffusion.metrics.alerts.parser.MetricAlertParser;
import com.dortaria.diffusion.persistence.file.MetricAlertFileStoreImpl;
import com.dortaria.diffusion.persistence.serialisers.MetricAlertPersistenceSerialiser;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal.RestoreAuthentication;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.server.start.Directories;
import com.dortaria.diffusion.persistence.file.TopicViewFileStoreImpl;
import com.dortaria.diffusion.persistence.serialisers.TopicViewPersistenceSerialiser;
import com.dortaria.diffusion.topics.views.TopicViewModel;
import com.dortaria.diffusion.topics.views.TopicViewParser;
import com.dortaria.diffusion.topics.views.TopicViewParserImpl;
import com.dortaria.diffusion.statistics.DiffusionMetricRegistry;
import com.dortaria.diffusion.statistics.DiffusionMetricRegistry.RegistrationOptions;
import com.dortaria.diffusion.statistics.DiffusionMetricRegistryImpl;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetrics;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetricsRequest;
import com.dortaria.diffusion.statistics.MeasuredEntityName;
import com.dortaria.diffusion.statistics.ServerMetrics;
import com.dortaria.diffusion.statistics.metrics.MetricsServicesImpl;
import com.dortaria.diffusion.statistics.metrics.service.GetMeasuredEntityClassMetricsService;
import com.dortaria.diffusion.statistics.metrics.service.GetServerMetricsService;
import com.dortaria.diffusion.statistics.metrics.service.MeasuredEntityClassMetricsCollator;
import com.dortaria.diffusion.statistics.MetricsResultImpl;
import com.dortaria.diffusion.statistics.SerializableMetricsRequest;
import com.dortaria.diffusion.client.features.control.topics.SessionTrees.BranchMapping;
import com.dortaria.diffusion.client.features.control.topics.SessionTrees.BranchMappingTable;
import com.dortaria.diffusion.persistence.file.BranchMappingTableFileStoreImpl;
import com.dortaria.diffusion.persistence.serialisers.BranchMappingTablePersistenceSerialiser;
import com.dortaria.diffusion.sessiontrees.BranchMappingTableImpl;
import com.dortaria.diffusion.clients.impl.ClientManagerImpl;
import com.dortaria.diffusion.clients.impl.ClientSessionsImpl;
import com.dortaria.diffusion.command.commands.gateway.GatewayClient;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientKey;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientList;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayRegistrationResponse;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayValidationRequest;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.gateway.GatewayClientRequestService;
import com.dortaria.diffusion.gateway.GatewayRegistrationService;
import com.dortaria.diffusion.gateway.GatewayServicesImpl;
import com.dortaria.diffusion.gateway.GatewayValidationService;
import com.dortaria.diffusion.gateway.GetGatewayClientsService;
import com.dortaria.diffusion.gateway.RegisterGatewayClientService;
import com.dortaria.diffusion.gateway.RemoveGatewayClientService;
import com.dortaria.diffusion.persistence.file.GatewayClientFileStoreImpl;
import com.dortaria.diffusion.persistence.serialisers.GatewayClientPersistenceSerialiser;
import com.dortaria.diffusion.session.impl.SessionIdImpl;
import com.dortaria.diffusion.client.features.control.RemoteServers.RemoteServer.Type;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.commands.sessionlocks.GetSessionLockResult;
import com.dortaria.diffusion.command.commands.sessionlocks.GetSessionLocksResult;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.persistence.file.RemoteServerFileStoreImpl;
import com.dortaria.diffusion.persistence.serialisers.RemoteServerPersistenceSerialiser;
import com.dortaria.diffusion.servers.CreateRemoteServerResult;
import com.dortaria.diffusion.servers.CreateRemoteServerService;
import com.dortaria.diffusion.servers.ListRemoteServersResult;
import com.dortaria.diffusion.servers.ListRemoteServersService;
import com.dortaria.diffusion.servers.RemoteServerDefinition;
import com.dortaria.diffusion.servers.RemoteServerServicesImpl;
import com.dortaria.diffusion.servers.RemoveRemoteServerService;
import com.dortaria.diffusion.sessionlocks.GetSessionLockService;
import com.dortaria.diffusion.sessionlocks.GetSessionLocksService;
import com.dortaria.diffusion.sessionlocks.ServerSessionLocksImpl;
import com.dortaria.diffusion.server.start.DirectoriesImpl;
import com.dortaria.diffusion.clients.properties.SessionIndexImpl;
import com.dortaria.diffusion.persistence.file.SessionMetricCollectorFileStoreImpl;
import com.dortaria.diffusion.persistence.file.TopicMetricCollectorFileStoreImpl;
import com.dortaria.diffusion.persistence.serialisers.SessionMetricCollectorPersistenceSerialiser;
import com.dortaria.diffusion.persistence.serialisers.TopicMetricCollectorPersistenceSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricCollectorImpl;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricCollectorMatcherImpl;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricCollectorImpl;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricCollectorIndexImpl;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricCollectorMatcherImpl;
import com.dortaria.diffusion.statistics.metriccollectors.service.ListSessionMetricCollectorsService;
import com.dortaria.diffusion.statistics.metriccollectors.service.ListTopicMetricCollectorsService;
import com.dortaria.diffusion.statistics.metriccollectors.service.PutSessionMetricCollectorService;
import com.dortaria.diffusion.statistics.metriccollectors.service.PutTopicMetricCollectorService;
import com.dortaria.diffusion.statistics.metriccollectors.service.RemoveTopicMetricCollectorService;
import com.dortaria.diffusion.statistics.metriccollectors.service.RemoveSessionMetricCollectorService;
import com.dortaria.diffusion.statistics.metriccollectors.service.SessionMetricCollectorList;
import com.dortaria.diffusion.statistics.metriccollectors.service.TopicMetricCollectorList;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParserImpl;
import com.dortaria.diffusion.types.ErrorReportList;
import com.dortaria.repackaged.picocontainer.MutablePicoContainer;
import com.dortaria.repackaged.picocontainer.PicoBuilder;

import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.Gauge;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command services of metrics, alerts, gateways, remote servers, session locks and metric
 * collectors, with their collaborators registered as the standalone server registers them.
 */
class MetricsAreaServicesTest {

    @TempDir
    Path home;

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

    private final CollectorRegistry registry = new CollectorRegistry();

    private MutablePicoContainer server() {
        final Directories directories = new DirectoriesImpl(new BootstrapConfig(home, new Properties()));
        final MutablePicoContainer container = new PicoBuilder().withCaching().withConstructorInjection()
            .withLifecycle().build();
        container.addComponent(Directories.class, directories)
            .addComponent(MetricAlertFileStoreImpl.class)
            .addComponent(MetricAlertManager.class)
            .addComponent(MetricAlertParser.class)
            .addComponent(MetricAlertPersistenceSerialiser.class)
            .addComponent(MetricAlertServicesImpl.class)
            .addComponent(ListMetricAlertsService.class)
            .addComponent(SetMetricAlertService.class)
            .addComponent(RemoveMetricAlertService.class)
            .addComponent(SessionIndexImpl.class)
            .addComponent(ServerTopicSelectorParserImpl.class)
            .addComponent(SessionMetricCollectorFileStoreImpl.class)
            .addComponent(SessionMetricCollectorPersistenceSerialiser.class)
            .addComponent(TopicMetricCollectorFileStoreImpl.class)
            .addComponent(TopicMetricCollectorIndexImpl.class)
            .addComponent(TopicMetricCollectorPersistenceSerialiser.class)
            .addComponent(SessionMetricCollectorMatcherImpl.class)
            .addComponent(TopicMetricCollectorMatcherImpl.class)
            .addComponent(ListSessionMetricCollectorsService.class)
            .addComponent(ListTopicMetricCollectorsService.class)
            .addComponent(PutSessionMetricCollectorService.class)
            .addComponent(PutTopicMetricCollectorService.class)
            .addComponent(RemoveSessionMetricCollectorService.class)
            .addComponent(RemoveTopicMetricCollectorService.class)
            .addComponent(RemoteServerFileStoreImpl.class)
            .addComponent(RemoteServerPersistenceSerialiser.class)
            .addComponent(RemoteServerServicesImpl.class)
            .addComponent(CreateRemoteServerService.class)
            .addComponent(ListRemoteServersService.class)
            .addComponent(RemoveRemoteServerService.class)
            .addComponent(ServerSessionLocksImpl.class)
            .addComponent(GetSessionLockService.class)
            .addComponent(GetSessionLocksService.class)
            .addComponent(ClientManagerImpl.class)
            .addComponent(ClientSessionsImpl.class)
            .addComponent(GatewayClientFileStoreImpl.class)
            .addComponent(GatewayClientPersistenceSerialiser.class)
            .addComponent(GatewayServicesImpl.class)
            .addComponent(GatewayClientRequestService.class)
            .addComponent(GatewayRegistrationService.class)
            .addComponent(GatewayValidationService.class)
            .addComponent(GetGatewayClientsService.class)
            .addComponent(RegisterGatewayClientService.class)
            .addComponent(RemoveGatewayClientService.class)
            .addComponent(BranchMappingTableFileStoreImpl.class)
            .addComponent(BranchMappingTablePersistenceSerialiser.class)
            .addComponent(registry)
            .addComponent(PrometheusMetricsServicesImpl.class)
            .addComponent(GetMetricsService.class)
            .addComponent(DiffusionMetricRegistryImpl.class)
            .addComponent(MeasuredEntityClassMetricsCollator.class)
            .addComponent(MetricsServicesImpl.class)
            .addComponent(GetMeasuredEntityClassMetricsService.class)
            .addComponent(GetServerMetricsService.ServerMetricsSupplier.class)
            .addComponent(GetServerMetricsService.class)
            .addComponent(TopicViewParserImpl.class)
            .addComponent(TopicViewPersistenceSerialiser.class)
            .addComponent(TopicViewFileStoreImpl.class);
        container.start();
        return container;
    }

    private static Reply<Object> call(MutablePicoContainer server, Class<? extends CommandService> service,
        Object request) {
        return call(server, service, ProtocolVersion.PROTOCOL_25_VERSION, request);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Reply<Object> call(MutablePicoContainer server, Class<? extends CommandService> service,
        ProtocolVersion version, Object request) {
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
        final Reply<Object> reply = new Reply<>();
        ((CommandService) server.getComponent(service)).onRequest(version == null ? null : caller, request, reply);
        return reply;
    }

    @Test
    void setListAndRemoveMetricAlertsSurviveARestart() {
        MutablePicoContainer server = server();
        final SetMetricAlertResult set =
            call(server, SetMetricAlertService.class, new SetMetricAlertRequest("threads", "jvm_threads > 500 topic a/b"))
                .response();
        assertEquals(List.of(), set.getErrors());
        call(server, SetMetricAlertService.class, new SetMetricAlertRequest("heap", "heap_used >= 1e9 topic a/heap"));

        server = server();
        final ListMetricAlertsResult list = call(server, ListMetricAlertsService.class, null).response();
        assertEquals(List.of(new MetricAlert("heap", "heap_used >= 1e9 topic a/heap"),
            new MetricAlert("threads", "jvm_threads > 500 topic a/b")), list.getAlerts());

        call(server, RemoveMetricAlertService.class, "heap");
        assertEquals(List.of("threads"),
            server().getComponent(MetricAlertManager.class).getAlerts().stream().map(MetricAlert::getName).toList());
    }

    @Test
    void badAlertSpecificationAnswersItsErrors() {
        final MutablePicoContainer server = server();
        final SetMetricAlertResult result =
            call(server, SetMetricAlertService.class, new SetMetricAlertRequest("x", "9bad ~ ten topic /a")).response();
        assertEquals(List.of("Invalid metric name '9bad' at line 1 column 1",
            "Invalid comparison '~' at line 1 column 6", "Invalid number 'ten' at line 1 column 8",
            "Invalid topic path '/a' at line 1 column 18"),
            result.getErrors().stream().map(Object::toString).toList());
        assertEquals(1, call(server, SetMetricAlertService.class, new SetMetricAlertRequest("x", "m > 1 topic"))
            .<SetMetricAlertResult>response().getErrors().size());
        assertTrue(server.getComponent(MetricAlertManager.class).getAlerts().isEmpty());
    }

    @Test
    void callerWithoutControlServerIsDenied() {
        final MutablePicoContainer server = server();
        withPermissions(Set.of(GlobalPermission.VIEW_SERVER), () -> {
            assertThrows(AccessDeniedException.class,
                () -> call(server, SetMetricAlertService.class, new SetMetricAlertRequest("x", "m > 1 topic t")));
            assertEquals(List.of(), call(server, ListMetricAlertsService.class, null)
                .<ListMetricAlertsResult>response().getAlerts());
        });
    }

    @Test
    void metricCollectorsArePutListedRemovedAndRestored() {
        MutablePicoContainer server = server();
        final ErrorReportList put = call(server, PutSessionMetricCollectorService.class,
            new SessionMetricCollectorImpl("eu", "$Country = 'FR'")).response();
        assertEquals(List.of(), put.getErrors());
        call(server, PutTopicMetricCollectorService.class, new TopicMetricCollectorImpl("prices", "regex:prices/.*"));
        call(server, PutTopicMetricCollectorService.class, new TopicMetricCollectorImpl("fx", "fx"));
        call(server, RemoveTopicMetricCollectorService.class, "fx");

        server = server();
        final SessionMetricCollectorList sessions = call(server, ListSessionMetricCollectorsService.class, null, null).response();
        assertEquals("[eu: $Country = 'FR']", sessions.getCollectors().toString());
        final TopicMetricCollectorList topics = call(server, ListTopicMetricCollectorsService.class, null, null).response();
        assertEquals("[prices: regex:prices/.*]", topics.getCollectors().toString());
    }

    @Test
    void invalidCollectorFilterOrSelectorIsRefused() {
        final MutablePicoContainer server = server();
        final ErrorReportList errors = call(server, PutSessionMetricCollectorService.class,
            new SessionMetricCollectorImpl("bad", "$Country =")).response();
        assertEquals(1, errors.getErrors().size());
        assertEquals(ErrorReason.INVALID_DATA,
            call(server, PutTopicMetricCollectorService.class, new TopicMetricCollectorImpl("bad", "a//b")).reason);
        assertEquals(List.of(), server.getComponent(SessionMetricCollectorMatcherImpl.class).getCollectors());
        assertEquals(List.of(), server.getComponent(TopicMetricCollectorMatcherImpl.class).getCollectors());
    }

    @Test
    void remoteServersAreCreatedListedByProtocolAndRemoved() {
        MutablePicoContainer server = server();
        final CreateRemoteServerResult created = call(server, CreateRemoteServerService.class,
            new RemoteServerDefinition("p", Type.PRIMARY_INITIATOR, "ws://localhost:8080")).response();
        assertEquals(List.of(), created.getErrors());
        call(server, CreateRemoteServerService.class, new RemoteServerDefinition("s", Type.SECONDARY_INITIATOR, "ws://h"));
        call(server, CreateRemoteServerService.class, new RemoteServerDefinition("a", Type.SECONDARY_ACCEPTOR, ""));
        call(server, RemoveRemoteServerService.class, "a");

        server = server();
        final ListRemoteServersResult all = call(server, ListRemoteServersService.class, null).response();
        assertEquals("[p PRIMARY_INITIATOR ws://localhost:8080, s SECONDARY_INITIATOR ws://h]",
            all.getServers().toString());
        final ListRemoteServersResult old =
            call(server, ListRemoteServersService.class, ProtocolVersion.PROTOCOL_10_VERSION, null).response();
        assertEquals("[s SECONDARY_INITIATOR ws://h]", old.getServers().toString());
    }

    @Test
    void remoteServerWithATakenNameOrNoUrlIsRefused() {
        final MutablePicoContainer server = server();
        call(server, CreateRemoteServerService.class, new RemoteServerDefinition("p", Type.PRIMARY_INITIATOR, "ws://h"));
        final CreateRemoteServerResult result = call(server, CreateRemoteServerService.class,
            new RemoteServerDefinition("p", Type.SECONDARY_INITIATOR, "not a url")).response();
        assertEquals(List.of("Remote server 'p' already exists at line 0 column 0",
            "Invalid URL 'not a url' at line 0 column 0"), result.getErrors().stream().map(Object::toString).toList());
        assertEquals(1, server.getComponent(RemoteServerServicesImpl.class).getRemoteServers().size());
    }

    @Test
    void sessionLocksAnswerNoneWhenNoSessionHoldsTheLock() {
        final MutablePicoContainer server = server();
        assertEquals(GetSessionLockResult.NONE, call(server, GetSessionLockService.class, "lock").response());
        assertEquals(Map.of(),
            call(server, GetSessionLocksService.class, null).<GetSessionLocksResult>response().getDetails());
    }

    @Test
    void gatewayClientsAreRegisteredValidatedListedAndRemoved() {
        final GatewayClientKey known = new GatewayClientKey("adapter", "a1");
        final GatewayClientKey other = new GatewayClientKey("adapter", "a2");
        MutablePicoContainer server = server();
        call(server, RegisterGatewayClientService.class, known);
        final GatewayRegistrationResponse registered =
            call(server, GatewayRegistrationService.class, new GatewayClient(known)).response();
        assertEquals(false, registered.isNewClient());
        call(server, GatewayRegistrationService.class, new GatewayClient(other));
        call(server, RemoveGatewayClientService.class, other);

        server = server();
        final Gateway.GatewayValidationResponse valid =
            call(server, GatewayValidationService.class, new GatewayValidationRequest(known, "SERVER", "h")).response();
        assertTrue(valid.isValid());
        assertEquals(List.of(known), call(server, GetGatewayClientsService.class, null)
            .<GatewayClientList>response().getClients());
        assertEquals(false, call(server, GatewayValidationService.class, new GatewayValidationRequest(other, "", ""))
            .<Gateway.GatewayValidationResponse>response().isValid());
    }

    @Test
    void gatewayRequestNeedsControlServerOnlyToUpdateAndAnUnregisteredClientHasNoSession() {
        final MutablePicoContainer server = server();
        final GatewayClientKey key = new GatewayClientKey("adapter", "a1");
        withPermissions(Set.of(GlobalPermission.VIEW_SERVER), () -> {
            assertThrows(AccessDeniedException.class, () -> call(server, GatewayClientRequestService.class,
                new GatewayClientRequest(key, new GatewayRequest(GatewayRequest.Type.UPDATE_CONFIGURATION, "{}"))));
            assertEquals(ErrorReason.NO_SUCH_SESSION, call(server, GatewayClientRequestService.class,
                new GatewayClientRequest(key, new GatewayRequest(GatewayRequest.Type.GET_STATUS, ""))).reason);
        });
    }

    @Test
    void branchMappingTableStoreRestoresTheTablesItHolds() {
        final BranchMappingTable table =
            new BranchMappingTableImpl("s/a", List.of(mapping("$Team = 'red'", "t/red"), mapping("all", "t/other")));
        BranchMappingTableFileStoreImpl store = server().getComponent(BranchMappingTableFileStoreImpl.class);
        store.add(table);
        store.add(new BranchMappingTableImpl("s/b", List.of(mapping("all", "t/b"))));
        store.remove("s/b");

        store = server().getComponent(BranchMappingTableFileStoreImpl.class);
        final List<BranchMappingTable> restored = new ArrayList<>();
        store.restore(restored::add);
        assertEquals(1, restored.size());
        assertEquals("s/a", restored.get(0).getSessionTreeBranch());
        assertEquals("[$Team = 'red' -> t/red, all -> t/other]", restored.get(0).getBranchMappings().toString());
    }

    @Test
    void topicViewStoreRestoresViewsWithTheirCreators() throws Exception {
        final TopicViewModel view;
        try (RestoreAuthentication r = CurrentPrincipal.withAuthenticatedPrincipal(OPERATOR)) {
            view = server().getComponent(TopicViewParser.class).parse("v", "map regex:a/.* to b/<path(1)>");
        }
        server().getComponent(TopicViewFileStoreImpl.class).add(view);
        final List<TopicViewModel> restored = new ArrayList<>();
        server().getComponent(TopicViewFileStoreImpl.class).restore(restored::add);
        assertEquals("map regex:a/.* to b/<path(1)>", restored.get(0).getSpecification());
        assertEquals("operator", restored.get(0).getAuthenticatedPrincipal().getPrincipal());
        assertEquals("b/x", restored.get(0).targetPath("a/x"));
    }

    private static BranchMapping mapping(String filter, String branch) {
        return new BranchMapping() {
            @Override
            public String getSessionFilter() {
                return filter;
            }

            @Override
            public String getTopicTreeBranch() {
                return branch;
            }
        };
    }

    @Test
    void prometheusMetricsAreFetchedByName() {
        Gauge.build("queue_depth", "Queued messages").register(registry).set(3);
        Gauge.build("sessions", "Sessions").register(registry).set(7);
        final MetricsResultImpl result =
            call(server(), GetMetricsService.class, new SerializableMetricsRequest(Set.of("queue_depth"))).response();
        assertEquals("[queue_depth=3.0]", result.getFamilies().stream().flatMap(f -> f.samples.stream())
            .map(x -> x.name + "=" + x.value).toList().toString());
        assertEquals(2, call(server(), GetMetricsService.class, new SerializableMetricsRequest(Set.of()))
            .<MetricsResultImpl>response().getFamilies().size());
    }

    @Test
    void serverMetricsAndEntityClassMetricsAreReadFromTheRegistry() {
        final MutablePicoContainer server = server();
        final DiffusionMetricRegistry metrics = server.getComponent(DiffusionMetricRegistry.class);
        metrics.addListener(server.getComponent(GetServerMetricsService.ServerMetricsSupplier.class));
        final AtomicLong sessions = new AtomicLong(3);
        metrics.register(new MeasuredEntityName("server", Map.of()),
            Map.of("sessions", sessions::get, "bytes", () -> 10), RegistrationOptions.DEFAULT);
        metrics.register(new MeasuredEntityName("topic", Map.of("path", "a")), Map.of("updates", () -> 9),
            RegistrationOptions.DEFAULT);
        ServerMetrics serverMetrics = call(server, GetServerMetricsService.class, null, null).response();
        assertEquals("[(server, [bytes, sessions])]", serverMetrics.getEntities().toString());
        sessions.set(4);
        serverMetrics = call(server, GetServerMetricsService.class, null, null).response();
        assertEquals("[10, 4]", Arrays.toString(serverMetrics.getValues().get(0)));

        final MeasuredEntityClassMetrics topics = call(server, GetMeasuredEntityClassMetricsService.class,
            new MeasuredEntityClassMetricsRequest("server-1", "topic")).response();
        assertEquals(List.of("updates"), topics.getNames());
        assertEquals(Map.of("path", "a"), topics.getEntities().get(0).getFirst());
        assertEquals(9, topics.getEntities().get(0).getSecond()[0]);
    }

    /** Runs a task as a principal holding only the given global permissions. */
    static void withPermissions(Set<GlobalPermission> held, Runnable task) {
        AccessControl.injectAuthorisation(new Authorisation() {
            @Override
            public boolean hasGlobalAccess(AuthenticatedPrincipal p, ImmutableEnumSet<GlobalPermission> permissions) {
                return held.containsAll(permissions);
            }

            @Override
            public boolean hasPathAccess(AuthenticatedPrincipal p, ImmutableEnumSet<PathPermission> permissions, String path) {
                return true;
            }
        });
        try (RestoreAuthentication r = CurrentPrincipal.withAuthenticatedPrincipal(OPERATOR)) {
            task.run();
        }
        finally {
            AccessControl.injectAuthorisation(null);
        }
    }

    /** Records the reply. */
    static final class Reply<R> implements ServiceCallback<R> {
        private R response;
        private ErrorReason reason;

        <T> T response() {
            @SuppressWarnings("unchecked")
            final T r = (T) response;
            return r;
        }

        @Override
        public void respond(R r) {
            response = r;
        }

        @Override
        public void fail(ErrorReason errorReason, String description) {
            reason = errorReason;
        }
    }
}
