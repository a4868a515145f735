/*
 * Wires, in a caching Pico container, the components that a standalone server uses for topics,
 * sessions, security, removal, metrics and session trees. Each test builds a fresh container
 * before it runs. Fixed instances stand in for the licence, the reauthenticator, the service
 * message handler and the journaler. Wiring ends by giving the removal manager its services and
 * installing the container's authorisation in AccessControl, which is cleared after each test.
 * Static helpers start servers, open sessions whose channel hands messages to a consumer, send a
 * service request and await its reply, render topic messages as strings, and call a command
 * service directly.
 */
package com.dortaria.diffusion;


import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.cache.WeakValueCache;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScript;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.api.config.ReconnectConfig;
import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.api.internal.topic.ApplyDelayedOperations;
import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicContextImpl;
import com.dortaria.diffusion.api.internal.topic.TopicIdGeneratorImpl;
import com.dortaria.diffusion.api.internal.topic.TopicManagerImpl;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.clients.identity.SessionIdGeneratorImpl;
import com.dortaria.diffusion.clients.impl.ClientFactory;
import com.dortaria.diffusion.clients.impl.ClientManagerImpl;
import com.dortaria.diffusion.clients.impl.ClientPackageInterface;
import com.dortaria.diffusion.clients.impl.ClientServicesImpl;
import com.dortaria.diffusion.clients.impl.ClientSessionsImpl;
import com.dortaria.diffusion.clients.impl.ConnectorContext;
import com.dortaria.diffusion.clients.impl.Reauthenticator;
import com.dortaria.diffusion.clients.impl.ServiceMessageHandler;
import com.dortaria.diffusion.clients.impl.SessionExpiryManagerImpl;
import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotifierFactoryImpl;
import com.dortaria.diffusion.clients.properties.SessionIndexImpl;
import com.dortaria.diffusion.clients.properties.listeners.SessionEventSenderFactoriesImpl;
import com.dortaria.diffusion.clients.properties.listeners.SessionEventServicesImpl;
import com.dortaria.diffusion.clients.properties.listeners.SessionPropertiesListenerRegistryImpl;
import com.dortaria.diffusion.clients.properties.notifiers.SessionEventNotifiersImpl;
import com.dortaria.diffusion.clients.services.clustering.NullClientControlClusteringStrategies;
import com.dortaria.diffusion.command.sender.OneWayServiceLocatorImpl;
import com.dortaria.diffusion.command.server.v4.ServiceWiringFactoryImpl;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.server.InboundHandshakeImpl;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.constraint.ConstraintEvaluator;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.constraints.Unconstrained;
import com.dortaria.diffusion.control.registry.ControlRegistryImpl;
import com.dortaria.diffusion.data.InternalTopicSpecificationFactoryImpl;
import com.dortaria.diffusion.data.TopicFactoryImpl;
import com.dortaria.diffusion.datatype.internal.CborDataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.journal.journaler.ActionJournaler;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.licence.TestLicence;
import com.dortaria.diffusion.licence.agent.LicenceLoaderImpl;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.ServiceMessage;
import com.dortaria.diffusion.message.TopicMessage;
import com.dortaria.diffusion.messagechannel.MessageChannelImpl;
import com.dortaria.diffusion.messagequeue.ConflatingMessageQueueFactory;
import com.dortaria.diffusion.messagequeue.OutboundQueueConfiguration;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManagerImpl;
import com.dortaria.diffusion.persistence.replication.logging.FileRecoveryLogger;
import com.dortaria.diffusion.replication.session.DisabledSessionReplicationStrategy;
import com.dortaria.diffusion.security.SecurityServicesImpl;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.server.control.services.SessionsToControlPoints;
import com.dortaria.diffusion.sessiontrees.BranchMappingTableServicesImpl;
import com.dortaria.diffusion.sessiontrees.BranchMappingTreeImpl;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;
import com.dortaria.diffusion.server.security.authorisation.model.LoggingAuthorisationProvider;
import com.dortaria.diffusion.server.security.authentication.model.DefaultRolesImpl;
import com.dortaria.diffusion.server.security.persistence.store.security.SecurityStoreImpl;
import com.dortaria.diffusion.server.security.persistence.store.systemauthentication.SystemAuthenticationStoreImpl;
import com.dortaria.diffusion.servers.RemoteServerManagerImpl;
import com.dortaria.diffusion.servers.RemoteServerTopicManagerFactoryImpl;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricsImpl;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricsImpl;
import com.dortaria.diffusion.threads.InboundThreadPool;
import com.dortaria.diffusion.threads.ServerThreadPoolManager;
import com.dortaria.diffusion.threads.ThreadTimeoutSupervisor;
import com.dortaria.diffusion.timeseries.dsl.TimeSeriesRangeParserImpl;
import com.dortaria.diffusion.topic.TopicRemovalServicesImpl;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.TopicTreeImpl;
import com.dortaria.diffusion.topics.delay.store.DelayStoreImpl;
import com.dortaria.diffusion.topics.removal.TopicRemovalManagerImpl;
import com.dortaria.diffusion.topics.removal.TopicRemovalPolicyServicesImpl;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParserImpl;
import com.dortaria.diffusion.topics.update.conditional.ConditionalUpdaterImpl;
import com.dortaria.diffusion.topics.views.TopicViewParserImpl;
import com.dortaria.diffusion.topics.views.management.TopicViewEvaluationImpl;
import com.dortaria.diffusion.topics.views.management.TopicViewServicesImpl;
import com.dortaria.diffusion.topics.views.management.TopicViewStore;
import com.dortaria.repackaged.picocontainer.MutablePicoContainer;
import com.dortaria.repackaged.picocontainer.PicoBuilder;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * The components a standalone server wires for topics, sessions, security and session trees, with
 * the topic views' components added by subclasses; a session tree or view file store comes from the test.
 */
public abstract class StandaloneWiring {

    /** A licence of the tests alone, allowing ten topics. */
    private static final LicenceQuery TEN_TOPICS = new TestLicence(10);

    /**
     * Caching gives each registered type one instance, shared by every component that needs it.
     * Constructor injection builds each instance from the registered types.
     */
    protected final MutablePicoContainer pico = new PicoBuilder().withCaching().withConstructorInjection().build();
    /**
     * Set at the end of wiring. Subclasses use it to add and remove topics.
     */
    protected TopicServices topics;

    @BeforeEach
    void wireStandalone() {
        for (Class<?> type : List.of(SessionIndexImpl.class, ClientManagerImpl.class, ClientSessionsImpl.class,
            ServerTopicSelectorParserImpl.class, NullClientControlClusteringStrategies.class,
            SessionPropertiesListenerRegistryImpl.class, SessionEventSenderFactoriesImpl.class,
            OneWayServiceLocatorImpl.class, SessionEventServicesImpl.class, SessionEventNotifiersImpl.class,
            MissingTopicNotifierFactoryImpl.class, ServiceWiringFactoryImpl.class, SessionMetricsImpl.class,
            SessionExpiryManagerImpl.class, DisabledSessionReplicationStrategy.class, ThreadTimeoutSupervisor.class,
            SessionIdGeneratorImpl.class, ClientFactory.class, ClientServicesImpl.class,
            ServerThreadPoolManager.class, ConstraintEvaluator.class, DelayStoreImpl.class,
            InternalTopicSpecificationFactoryImpl.class, MultiplexerManagerImpl.class, TimeSeriesRangeParserImpl.class,
            TopicContextImpl.class, TopicFactoryImpl.class, ApplyDelayedOperations.class,
            TopicTreeImpl.class, TopicIdGeneratorImpl.class, TopicMetricsImpl.class,
            TopicRemovalPolicyServicesImpl.class, TopicViewEvaluationImpl.class, FileRecoveryLogger.class,
            ConditionalUpdaterImpl.class, TopicManagerImpl.class, TopicRemovalManagerImpl.class,
            TopicRemovalServicesImpl.class, SecurityStoreImpl.class, SystemAuthenticationStoreImpl.class,
            SecurityServicesImpl.class, BranchMappingTreeImpl.class, BranchMappingTableServicesImpl.class,
            SessionsToControlPoints.class, TopicViewStore.class, TopicViewParserImpl.class, TopicViewServicesImpl.class,
            DefaultRolesImpl.class, ConflatingMessageQueueFactory.class, ControlRegistryImpl.class,
            RemoteServerManagerImpl.class, RemoteServerTopicManagerFactoryImpl.class)) {
            // Registered as classes, so each is built on first demand, with its constructor's
            // arguments resolved from the container.
            pico.addComponent(type);
        }
        // The licence is a fixed instance allowing ten topics. The authorisation provider is
        // registered as an adapter rather than as a component.
        pico.addComponent(TEN_TOPICS).addAdapter(new LoggingAuthorisationProvider());
        pico.addComponent(new WeakValueCache<>(60000L));
        // Refuses every reauthentication, completing at once with false.
        pico.addComponent((Reauthenticator) (c, p, credentials, props) -> CompletableFuture.completedFuture(false));
        // Ignores every service message.
        pico.addComponent((ServiceMessageHandler) (c, sender, message) -> { });
        // Records nothing, and reports journaling as disabled for every action.
        pico.addComponent(new ActionJournaler() {
            @Override
            public void journal(String id, Map<String, Object> context, Map<String, ?> details, Throwable failure) {
            }

            @Override
            public boolean isJournalerAndActionJournalingEnabled(String actionId) {
                return false;
            }
        });
        // The removal manager takes its services through a setter, not its constructor, so it is
        // linked here once both exist.
        pico.getComponent(TopicRemovalManagerImpl.class)
            .setTopicRemovalServices(pico.getComponent(TopicRemovalServicesImpl.class));
        // AccessControl holds its authorisation statically. unwireStandalone clears it, so no
        // later test sees this container's authorisation.
        AccessControl.injectAuthorisation(pico.getComponent(Authorisation.class));
        // Fetching TopicServices builds the topic components it depends on.
        topics = pico.getComponent(TopicServices.class);
    }

    @AfterEach
    void unwireStandalone() {
        AccessControl.injectAuthorisation(null);
    }

    /** Adds a string topic. */
    protected void addTopic(String path) throws Exception {
        // An unconstrained STRING topic with no properties. Blocks until it is added, so a failure
        // surfaces as an exception here.
        topics.addTopicAsync(path, OperationType.APPLICATION, topics.newInternalTopicSpecification(TopicType.STRING,
            Map.of()), Unconstrained.get(), null).toCompletableFuture().get();
    }

    /** Runs a security store script as the server. */
    protected void security(String script) {
        security(pico.getComponent(SecurityServicesImpl.class), script);
    }

    /** Runs a security store script through the services as the server. */
    public static void security(SecurityServicesImpl services, String script) {
        // Runs with a null first argument and fails the test unless the script gives no errors
        // ("[]").
        assertEquals("[]", services.updateSecurityStore(null, new SecurityCommandScript(script)).join()
            .getErrors().toString());
    }

    /** @return a server started behind the licence that the loader hands on */
    public static DiffusionController start(Path home, Class<? extends LicenceLoaderImpl> licenceLoader)
        throws Exception {
        // Starts with no bootstrap properties.
        return start(home, licenceLoader, new Properties());
    }

    /** @return a server started behind the licence that the loader hands on, with the bootstrap properties */
    public static DiffusionController start(Path home, Class<? extends LicenceLoaderImpl> licenceLoader,
        Properties properties) throws Exception {
        // Runs embedded. The map swaps the licence loader for the given class.
        final DiffusionController server = new DiffusionController(new BootstrapConfig(home, properties),
            ServerMode.EMBEDDED, new ExitManager(ServerMode.EMBEDDED), Map.of(LicenceLoaderImpl.class, licenceLoader));
        server.start();
        return server;
    }

    /** @return a session of the server with the roles, whose channel passes its messages to {@code channel} */
    public static ClientPackageInterface connect(DiffusionController server, String roles, Consumer<Message> channel) {
        // Every session made this way has Team "red". The red collector in ServerMetricsTest
        // counts on that.
        return connect(server.getComponent(ClientFactory.class), "red", roles, channel);
    }

    /**
     * @return the body of the reply to a service request that the session's channel receives; a failure is an
     *         ErrorReasonException
     */
    public static Object reply(ClientPackageInterface client, List<Message> received, int serviceId, Object request)
        throws InterruptedException {
        // Clearing first makes the first message after the request the reply.
        received.clear();
        ((MessageChannelImpl) client.getMessageChannel()).receive(
            new ServiceMessage(serviceId, new ConversationId(5), request));
        // Polls up to about 5 s (500 polls of 10 ms). If nothing arrives, get(0) throws
        // IndexOutOfBoundsException.
        for (int i = 0; i < 500 && received.isEmpty(); i++) {
            Thread.sleep(10);
        }
        final ServiceMessage reply = (ServiceMessage) received.get(0);
        assertEquals(new ConversationId(5), reply.getConversationId());
        return reply.getBody();
    }

    /** @return the CBOR string value */
    public static IBytes string(String s) {
        // Encodes the string as a CBOR string value, as topic updates expect.
        return IBytes.toIBytes(CborDataType.STRING.toBytes(s));
    }

    /** @return each topic message received, as type, path and string value, which it then clears */
    public static List<String> take(List<Message> received) {
        // Every received message must be a TopicMessage, or the cast throws. With no value, only
        // type and path are kept, as in "UNSUBSCRIPTION t/a". Otherwise the CBOR string is
        // decoded, as in "VALUE t/a two".
        final List<String> result = received.stream().map(m -> (TopicMessage) m).map(m -> m.getType() + " " +
            m.getPath() + (m.getValue() == null ? "" : " " + CborDataType.STRING.readValue(m.getValue().getValue())))
            .collect(Collectors.toList());
        // Cleared after reading, so the next take sees only later messages.
        received.clear();
        return result;
    }

    /** @return a principal with the roles */
    public static AuthenticatedPrincipal principal(String name, String... roles) {
        // A fixed principal and role set. Set.of throws on a duplicate or null role.
        return new AuthenticatedPrincipal() {
            @Override
            public String getPrincipal() {
                return name;
            }

            @Override
            public Set<String> getAssignedRoles() {
                return Set.of(roles);
            }
        };
    }

    /** @return a connected session with the Team property */
    protected ClientSession connect(String team) {
        // No roles, and every message to the session is dropped.
        return (ClientSession) connect(pico.getComponent(ClientFactory.class), team, "", m -> { });
    }

    /**
     * @return a connected client of the factory with the Team property and the roles; it sends its messages to
     *         received
     */
    public static ClientPackageInterface connect(
        ClientFactory factory, String team, String roles, Consumer<Message> received) {
        // The properties give principal "user", the roles, $ClientIP "client-host" and Team. Tests
        // assert on each of these.
        final ClientPackageInterface client = factory.createClient(
            new ConnectorContext(new ConnectorConfig("c", 90000L, 32768, new ReconnectConfig(1000, 0L, 128)),
                new OutboundQueueConfiguration(100, 0, 0, false), new InboundThreadPool(1)),
            new ConnectionInfo(ProtocolVersion.PROTOCOL_25_VERSION,
                new InternalConnectionType("WebSocket client", ClientType.OTHER, "WEBSOCKET", false, false), 0L),
            Map.of("$Principal", "user", "$Roles", roles, "$ClientIP", "client-host", "Team", team));
        // The channel factory builds a MessageChannelImpl that hands messages to received and
        // discards outbound bytes.
        client.completeConnection(ProtocolVersion.PROTOCOL_25_VERSION, new InboundHandshakeImpl(0, bytes -> { }),
            (info, mux, listener, max) -> new MessageChannelImpl(listener, bytes -> { }, received, () -> { }));
        return client;
    }


    /** @return the response of a command service, or the reason it failed */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <R> R call(CommandService service, Object request) {
        // A one-slot array that the callback can write to. It holds the response, the ErrorReason
        // of a failure, or null.
        final Object[] reply = new Object[1];
        // Only an answer given before onRequest returns is seen. An answer given later leaves the
        // result null.
        service.onRequest(null, request, new CommandService.ServiceCallback<Object>() {
            @Override
            public void respond(Object response) {
                reply[0] = response;
            }

            @Override
            public void fail(ErrorReason reason, String description) {
                reply[0] = reason;
            }
        });
        // The cast is unchecked. A caller expecting a response type gets a ClassCastException when
        // the slot holds an ErrorReason.
        return (R) reply[0];
    }
}
