package com.dortaria.diffusion.replication;

import static com.dortaria.diffusion.command.services.definition.CommonServices.SET_SESSION_PROPERTIES;
import static com.dortaria.diffusion.command.services.definition.CommonServices.SUBSCRIPTION_CONTROL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.DiffusionController;
import com.dortaria.diffusion.ExitManager;
import com.dortaria.diffusion.ServerMode;
import com.dortaria.diffusion.api.internal.config.ReplicationConfigImpl;
import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.constraints.Unconstrained;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.datatype.internal.CborDataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.licence.agent.LicenceLoaderImpl;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.clients.impl.ClientManagerImpl;
import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScript;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionRequest;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;
import com.dortaria.diffusion.comms.connector.ConnectorManagerImpl;
import com.dortaria.diffusion.comms.tcp.ClientConnection;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.TopicMessage;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.session.impl.SessionIdImpl;
import com.dortaria.diffusion.replication.partitions.PartitionOwners;
import com.dortaria.diffusion.security.SecurityServices;
import com.dortaria.diffusion.server.security.persistence.store.security.SecurityStore;
import com.dortaria.diffusion.topic.ReplicationTopicRemovalServices;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.views.management.TopicViewServices;
import com.hazelcast.core.HazelcastInstance;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Two replicating servers behind the licence check, in one cluster on 127.0.0.1, shared by the cases in order. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class TwoMemberReplicationTest {
    private static final List<Member> MEMBERS = new ArrayList<>();
    private static final List<DiffusionController> SERVERS = new ArrayList<>();

    @TempDir
    static Path home;

    private record Member(TopicServices topics, TopicTree tree, HazelcastInstance hz, PartitionOwners owners,
        SecurityServices security, SecurityStore securityStore, TopicViewServices views, ConnectorManagerImpl connector,
        ClientManagerImpl clients) {
    }

    /** Keeps the parts of each server that the cases use, in the order the servers start. */
    public static final class Grabber extends ReplicationTopicRemovalServices {
        /** The parts of the server. */
        public Grabber(TopicServices topicServices, TopicTree topicTree, HazelcastInstance hz, PartitionOwners owners,
            SecurityServices security, SecurityStore securityStore, TopicViewServices views,
            ConnectorManagerImpl connector, ClientManagerImpl clients) {
            super(topicServices, topicTree);
            MEMBERS.add(new Member(topicServices, topicTree, hz, owners, security, securityStore, views, connector,
                clients));
        }
    }

    @BeforeAll
    static void startTwoMembers() throws Exception {
        System.setProperty("hazelcast.local.localAddress", "127.0.0.1");
        System.setProperty("hazelcast.socket.bind.any", "false");
        String members = "";
        for (int i = 0; i < 2; i++) {
            final Properties properties = new Properties();
            properties.setProperty(ReplicationConfigImpl.ENABLED, "true");
            properties.setProperty(ReplicationConfigImpl.TOPICS, "true");
            properties.setProperty(ReplicationConfigImpl.SESSIONS, "true");
            properties.setProperty(ReplicationConfigImpl.CONFIGURATION, "true");
            properties.setProperty(ReplicationConfigImpl.TOPICS_INCLUDED, "a");
            // The first joins none; the second joins the first at the port it took.
            properties.setProperty(ReplicationConfigImpl.MEMBERS, members);
            final DiffusionController server = new DiffusionController(
                new BootstrapConfig(home.resolve("s" + i), properties), ServerMode.EMBEDDED,
                new ExitManager(ServerMode.EMBEDDED), Map.of(LicenceLoaderImpl.class, ReplicatedServerTest.Loader.class,
                    ReplicationTopicRemovalServices.class, Grabber.class));
            server.start();
            SERVERS.add(server);
            members = "127.0.0.1:" + MEMBERS.get(0).hz().getCluster().getLocalMember().getAddress().getPort();
        }
        // Each member has claimed the partitions that it owns, and only those, and the other knows it.
        waitFor(() -> MEMBERS.get(1).hz().getPartitionService().isClusterSafe()
            && IntStream.range(0, 271).allMatch(p -> owns(0, p) == owner(0, p) && owns(1, p) == owner(1, p)));
    }

    @AfterAll
    static void stopTheMembers() {
        SERVERS.forEach(server -> server.shutdown("test", null));
        AccessControl.injectAuthorisation(null);
        System.clearProperty("hazelcast.local.localAddress");
        System.clearProperty("hazelcast.socket.bind.any");
    }

    private static boolean owns(int member, int partition) {
        return MEMBERS.get(member).owners().forPartition(partition, (generation, owned) -> owned);
    }

    private static boolean owner(int member, int partition) {
        return MEMBERS.get(member).hz().getPartitionService().getPartitions().stream()
            .filter(p -> p.getPartitionId() == partition).findFirst().get().getOwner().localMember();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** @return a replicated path whose partition the member owns */
    private static String ownedBy(int member, String prefix) {
        final HazelcastInstance hz = MEMBERS.get(member).hz();
        return IntStream.range(0, 1000).mapToObj(i -> "a/" + prefix + i)
            .filter(path -> hz.getPartitionService().getPartition(path).getOwner().localMember()).findFirst().get();
    }

    private static IBytes string(String value) {
        return IBytes.toIBytes(CborDataType.STRING.toBytes(value));
    }

    private static void add(int member, String path, IBytes value) throws Exception {
        final TopicServices topics = MEMBERS.get(member).topics();
        topics.addTopicAsync(path, OperationType.APPLICATION,
            topics.newInternalTopicSpecification(TopicType.STRING, Map.of()), Unconstrained.get(), value)
            .toCompletableFuture().get();
    }

    private static UniversalTopic topic(int member, String path) {
        return (UniversalTopic) MEMBERS.get(member).tree().findTopic(path);
    }

    /** Waits until the member holds the topic in the state with the value. */
    private static void holds(int member, String path, TopicState state, IBytes value) throws Exception {
        waitFor(() -> topic(member, path) != null && topic(member, path).getTopicState() == state
            && value.equalBytes(topic(member, path).getRetainedBinaryValue()));
    }

    @Test
    @Order(1)
    void replicatesAnAddAValueAndARemovalToTheOtherMember() throws Exception {
        final String path = ownedBy(0, "x");
        add(0, path, string("one"));
        holds(1, path, TopicState.REPLICA_UPDATED, string("one"));

        topic(0, path).updateAsync(OperationType.APPLICATION, string("two")).toCompletableFuture().get();
        holds(1, path, TopicState.REPLICA_UPDATED, string("two"));

        MEMBERS.get(0).topics().removeTopicAsync(topic(0, path), OperationType.APPLICATION).toCompletableFuture().get();
        assertNull(topic(0, path));
        waitFor(() -> topic(1, path) == null);
    }

    @Test
    @Order(2)
    void anAddOnAMemberThatDoesNotOwnThePartitionIsCarriedOutByTheOwner() throws Exception {
        final String path = ownedBy(1, "y");
        add(0, path, string("v"));
        assertEquals(TopicState.APPLICATION, topic(1, path).getTopicState());
        holds(0, path, TopicState.REPLICA_UPDATED, string("v"));
    }

    @Test
    @Order(3)
    void aTopicViewAndASecurityStoreUpdateMadeOnOneMemberAreInForceOnTheOther() throws Exception {
        MEMBERS.get(0).views().createTopicView(null, "v", "map regex:a/.* to r/<path(1)>").join();
        waitFor(() -> MEMBERS.get(1).views().getTopicView("v") != null);
        assertEquals("map regex:a/.* to r/<path(1)>", MEMBERS.get(1).views().getTopicView("v").getSpecification());
        MEMBERS.get(0).views().removeTopicView(null, "v").join();
        waitFor(() -> MEMBERS.get(1).views().getTopicView("v") == null);

        MEMBERS.get(0).security().updateSecurityStore(null, new SecurityCommandScript("global handler REGISTER_HANDLER"))
            .join();
        waitFor(() -> MEMBERS.get(1).securityStore().getModel().getGlobalAssignments().containsKey("handler"));
    }

    @Test
    @Order(9)
    void theSurvivorServesTheTopicsOfAStoppedMemberWithTheirLastValuesAndTakesItsSessionsOver() throws Exception {
        final String path = ownedBy(0, "z");
        add(0, path, string("last"));
        holds(1, path, TopicState.REPLICA_UPDATED, string("last"));
        MEMBERS.get(0).security().updateSystemAuthenticationStore(null, new SecurityCommandScript(
            "principal admin operator\npassword admin secret")).join();
        MEMBERS.get(0).security().updateSecurityStore(null, new SecurityCommandScript(
            "global operator MODIFY_SESSION\npath operator a READ_TOPIC SELECT_TOPIC")).join();
        waitFor(() -> MEMBERS.get(1).securityStore().getModel().getGlobalAssignments().containsKey("operator"));
        final BlockingQueue<Message> received = new LinkedBlockingQueue<>();
        final ClientConnection client = ClientConnection.connect("127.0.0.1", MEMBERS.get(0).connector().getPort(),
            "admin", "secret", Map.of(), 60000L, received::add);
        final SessionId id = SessionIdImpl.parseString(client.getSessionId());
        client.request(SET_SESSION_PROPERTIES.getId(), new SetSessionPropertiesRequest(id, Map.of("colour", "red"),
            List.of())).get(5, TimeUnit.SECONDS);
        client.request(SUBSCRIPTION_CONTROL.getId(), new SubscriptionRequest(id, path, "")).get(5, TimeUnit.SECONDS);
        assertEquals(TopicMessage.Type.SUBSCRIPTION, ((TopicMessage) received.poll(5, TimeUnit.SECONDS)).getType());
        client.drop();

        SERVERS.remove(0).shutdown("test", null);
        holds(1, path, TopicState.CLUSTER, string("last"));
        final Topic recovered = topic(1, path);
        assertEquals(ResponseCode.RECONNECTED_WITH_MESSAGE_LOSS,
            client.reconnect("127.0.0.1", MEMBERS.get(1).connector().getPort()));
        assertEquals("red", MEMBERS.get(1).clients().getClient(id).toClientInfo().getSessionProperties().get("colour"));
        topic(1, path).updateAsync(OperationType.APPLICATION, string("after")).toCompletableFuture().get();
        assertEquals(TopicState.APPLICATION, recovered.getTopicState());
        final List<TopicMessage.Type> messages = new ArrayList<>();
        for (Message m = received.poll(5, TimeUnit.SECONDS); m != null; m = received.poll(1, TimeUnit.SECONDS)) {
            messages.add(((TopicMessage) m).getType());
        }
        assertEquals(List.of(TopicMessage.Type.SUBSCRIPTION, TopicMessage.Type.VALUE), messages);
    }
}
