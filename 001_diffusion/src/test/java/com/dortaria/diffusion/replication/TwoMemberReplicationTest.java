/*
 * Runs two replicating servers as one Hazelcast cluster bound to 127.0.0.1. They are started once
 * for the whole class and shared by cases that run in the order of their Order annotations. Each
 * server builds a Grabber, which adds that server's components to MEMBERS in the order they are
 * built, so index 0 is taken as the first server. The cases cover replicated topic adds, sets and
 * removals, including work forwarded to the partition owner. They also cover replicated topic
 * views and security stores, the refusal to take over a closed session, and failover once the
 * first server stops. That last case removes the first server, so it has the highest order and
 * must run last.
 */
package com.dortaria.diffusion.replication;

import static com.dortaria.diffusion.StandaloneWiring.string;
import static com.dortaria.diffusion.command.services.definition.CommonServices.SET_SESSION_PROPERTIES;
import static com.dortaria.diffusion.command.services.definition.CommonServices.SUBSCRIPTION_CONTROL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.DiffusionController;
import com.dortaria.diffusion.StandaloneWiring;
import com.dortaria.diffusion.StartedServer;
import com.dortaria.diffusion.api.internal.config.ReplicationConfigImpl;
import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.clients.impl.ClientManagerImpl;
import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScript;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionRequest;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;
import com.dortaria.diffusion.comms.connector.ConnectorManagerImpl;
import com.dortaria.diffusion.comms.tcp.ClientConnection;
import com.dortaria.diffusion.constraints.Unconstrained;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.datatype.internal.CborDataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.licence.agent.LicenceLoaderImpl;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.TopicMessage;
import com.dortaria.diffusion.replication.partitions.PartitionOwners;
import com.dortaria.diffusion.security.SecurityServices;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal.RestoreAuthentication;
import com.dortaria.diffusion.server.security.persistence.store.security.SecurityStore;
import com.dortaria.diffusion.session.impl.SessionIdImpl;
import com.dortaria.diffusion.topic.ReplicationTopicRemovalServices;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.update.conditional.ConditionalUpdater;
import com.dortaria.diffusion.topics.views.management.TopicViewServices;
import com.hazelcast.core.HazelcastInstance;

import java.io.IOException;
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
    /**
     * Filled only by Grabber constructors; it keeps the first server's entry even after that
     * server stops, so index 1 still names the survivor.
     */
    private static final List<Member> MEMBERS = new ArrayList<>();
    /**
     * The final case removes the first server from this list, so stopTheMembers does not shut it
     * down twice.
     */
    private static final List<DiffusionController> SERVERS = new ArrayList<>();

    /**
     * One directory shared by the whole class; each server gets its own subdirectory, s0 or s1.
     */
    @TempDir
    static Path home;

    private record Member(TopicServices topics, TopicTree tree, HazelcastInstance hz, PartitionOwners owners,
        SecurityServices security, SecurityStore store, TopicViewServices views, ConnectorManagerImpl connector,
        ClientManagerImpl clients, ConditionalUpdater updater) {
    }

    /** Keeps the parts of each server that the cases use, in the order the servers start. */
    public static final class Grabber extends ReplicationTopicRemovalServices {
        /** The parts of the server. */
        public Grabber(TopicServices topics, TopicTree tree, HazelcastInstance hz, PartitionOwners owners,
            SecurityServices security, SecurityStore store, TopicViewServices views, ConnectorManagerImpl connector,
            ClientManagerImpl clients, ConditionalUpdater updater) {
            super(topics, tree);
            // The constructor is the point at which the container hands over these components, so
            // they are recorded here for the cases to use.
            MEMBERS.add(new Member(topics, tree, hz, owners, security, store, views, connector, clients, updater));
        }
    }

    @BeforeAll
    static void startTwoMembers() throws Exception {
        // These two properties keep each Hazelcast member on the loopback address rather than
        // every interface, so the two members find each other on 127.0.0.1. Both are cleared in
        // stopTheMembers.
        System.setProperty("hazelcast.local.localAddress", "127.0.0.1");
        System.setProperty("hazelcast.socket.bind.any", "false");
        final Properties properties = new Properties();
        // Enables replication of topics, sessions and configuration on both servers.
        for (String kind : List.of(ReplicationConfigImpl.ENABLED, ReplicationConfigImpl.TOPICS,
            ReplicationConfigImpl.SESSIONS, ReplicationConfigImpl.CONFIGURATION)) {
            properties.setProperty(kind, "true");
        }
        properties.setProperty(ReplicationConfigImpl.TOPICS_INCLUDED, "a");
        // The first joins none; the second joins the first at the port it took.
        properties.setProperty(ReplicationConfigImpl.MEMBERS, "");
        for (int i = 0; i < 2; i++) {
            // Both servers use the same licence loader as ReplicatedServerTest, so they are
            // granted both replication features unless a test there has left them narrowed.
            SERVERS.add(StartedServer.controller(home.resolve("s" + i), properties, Map.of(LicenceLoaderImpl.class,
                ReplicatedServerTest.Loader.class, ReplicationTopicRemovalServices.class, Grabber.class)));
            // The server is started before its port is read on the next line, because the port is
            // only known once Hazelcast is running.
            SERVERS.get(i).start();
            // Points the member list at the first server's Hazelcast port, so the second server
            // joins it. The second pass of the loop resets the property to the same address.
            properties.setProperty(ReplicationConfigImpl.MEMBERS,
                "127.0.0.1:" + hz(0).getCluster().getLocalMember().getAddress().getPort());
        }
        // Each member has claimed the partitions that it owns, and only those, and the other knows it.
        waitFor(() -> hz(1).getPartitionService().isClusterSafe() && hz(1).getPartitionService().getPartitions()
            .stream().allMatch(p -> IntStream.of(0, 1).allMatch(m -> p.getOwner().equals(hz(m).getCluster()
                .getLocalMember()) == MEMBERS.get(m).owners().forPartition(p.getPartitionId(), (g, owned) -> owned))));
    }

    @AfterAll
    static void stopTheMembers() {
        // Shuts down whichever servers remain in the list.
        SERVERS.forEach(server -> server.shutdown("test", null));
        AccessControl.injectAuthorisation(null);
        System.clearProperty("hazelcast.local.localAddress");
        System.clearProperty("hazelcast.socket.bind.any");
    }

    private static HazelcastInstance hz(int member) {
        return MEMBERS.get(member).hz();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 800 times at 25 ms, about 20 seconds. The condition is checked once more
        // afterwards, so a condition that never holds fails the case.
        for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** @return a new replicated path whose partition the member owns */
    private static String ownedBy(int member, String prefix) {
        // Tries "a/<prefix>0" to "a/<prefix>999" and returns the first path whose partition the
        // member owns locally. The "a/" start puts the path under the included topics, and a
        // different prefix per case keeps paths apart. The final get throws if none of the paths
        // matches.
        return IntStream.range(0, 1000).mapToObj(i -> "a/" + prefix + i).filter(path ->
            hz(member).getPartitionService().getPartition(path).getOwner().localMember()).findFirst().get();
    }

    private static void add(int member, String path, IBytes value) throws Exception {
        final TopicServices topics = MEMBERS.get(member).topics();
        // Blocks until the add completes.
        topics.addTopicAsync(path, OperationType.APPLICATION, topics.newInternalTopicSpecification(TopicType.STRING,
            Map.of()), Unconstrained.get(), value).toCompletableFuture().get();
    }

    private static UniversalTopic topic(int member, String path) {
        // Returns null when the member does not hold the topic.
        return (UniversalTopic) MEMBERS.get(member).tree().findTopic(path);
    }

    /** Waits until the member holds the topic in the state with the value. */
    private static void holds(int member, String path, TopicState state, String value) throws Exception {
        // The null check comes first, because a replica may not exist yet when polling starts.
        waitFor(() -> topic(member, path) != null && topic(member, path).getTopicState() == state
            && string(value).equalBytes(topic(member, path).getRetainedBinaryValue()));
    }

    @Test
    @Order(1)
    void replicatesAnAddAValueAndARemovalToTheOtherMember() throws Exception {
        // The path is owned by member 0, so the add is made on the owner and member 1 should
        // receive a replica.
        final String path = ownedBy(0, "x");
        add(0, path, string("one"));
        holds(1, path, TopicState.REPLICA_UPDATED, "one");
        topic(0, path).updateAsync(OperationType.APPLICATION, string("two")).toCompletableFuture().get();
        holds(1, path, TopicState.REPLICA_UPDATED, "two");
        // Removing the topic on the owner must also remove the replica.
        MEMBERS.get(0).topics().removeTopicAsync(topic(0, path), OperationType.APPLICATION).toCompletableFuture().get();
        waitFor(() -> topic(1, path) == null);
    }

    @Test
    @Order(2)
    void anAddASetAndARemovalOnAMemberThatDoesNotOwnThePartitionAreCarriedOutByTheOwner() throws Exception {
        // The path is owned by member 1, yet every change below is made through member 0.
        final String path = ownedBy(1, "y");
        // Run as principal "n", the add must be refused with AccessDeniedException. Closing r
        // restores the previous authentication, so the next add is allowed.
        try (RestoreAuthentication r = CurrentPrincipal.withAuthenticatedPrincipal(StandaloneWiring.principal("n"))) {
            assertThrows(AccessDeniedException.class, () -> add(0, path, string("v")));
        }
        add(0, path, string("v"));
        // As soon as the add completes, the owner holds the topic as an application topic, while
        // member 0 only gets a replica later.
        assertEquals(TopicState.APPLICATION, topic(1, path).getTopicState());
        holds(0, path, TopicState.REPLICA_UPDATED, "v");
        // A set through member 0's conditional updater; once its future completes, the owner
        // already holds the new value.
        MEMBERS.get(0).updater().set(path, CborDataType.STRING, string("w"), Unconstrained.get()).toCompletableFuture()
            .get();
        assertTrue(string("w").equalBytes(topic(1, path).getRetainedBinaryValue()));
        holds(0, path, TopicState.REPLICA_UPDATED, "w");
        // The removal reports one topic removed, and afterwards neither member may hold it.
        assertEquals(1, MEMBERS.get(0).topics().removeTopicsAsync(List.of(topic(0, path)), OperationType.APPLICATION)
            .toCompletableFuture().get());
        waitFor(() -> topic(1, path) == null && topic(0, path) == null);
    }

    @Test
    @Order(3)
    void aTopicViewAndASecurityStoreUpdateMadeOnOneMemberAreInForceOnTheOther() throws Exception {
        // The view is created on member 0 and must then appear, and later disappear, on member 1.
        MEMBERS.get(0).views().createTopicView(null, "v", "map regex:a/.* to r/<path(1)>").join();
        waitFor(() -> MEMBERS.get(1).views().getTopicView("v") != null);
        MEMBERS.get(0).views().removeTopicView(null, "v").join();
        waitFor(() -> MEMBERS.get(1).views().getTopicView("v") == null);
        // Once this security store update reaches member 1, its model must hold a global
        // assignment for the operator role.
        MEMBERS.get(0).security().updateSecurityStore(null, new SecurityCommandScript(
            "global operator MODIFY_SESSION\npath operator a READ_TOPIC SELECT_TOPIC")).join();
        waitFor(() -> MEMBERS.get(1).store().getModel().getGlobalAssignments().containsKey("operator"));
    }

    @Test
    @Order(5)
    void aSessionClosedByItsClientCannotBeTakenOverOnTheOtherMember() throws Exception {
        // Gives principal admin the operator role and a password, so that the client can connect.
        MEMBERS.get(0).security().updateSystemAuthenticationStore(null, new SecurityCommandScript(
            "principal admin operator\npassword admin secret")).join();
        // A 60-second value is passed and incoming messages are ignored; only the session matters
        // here.
        final ClientConnection client = ClientConnection.connect("127.0.0.1", MEMBERS.get(0).connector().getPort(),
            "admin", "secret", Map.of(), 60000L, m -> { });
        // Closing ends the session, so a reconnect to the other member must fail with
        // UNKNOWN_SESSION.
        client.close();
        final IOException refused = assertThrows(IOException.class,
            () -> client.reconnect("127.0.0.1", MEMBERS.get(1).connector().getPort()));
        assertTrue(refused.getMessage().endsWith("UNKNOWN_SESSION"), refused.getMessage());
    }

    @Test
    @Order(9)
    void theSurvivorServesTheTopicsOfAStoppedMemberWithTheirLastValuesAndTakesItsSessionsOver() throws Exception {
        // Owned by member 0, so the topic's owner is the server that stops later in this case.
        final String path = ownedBy(0, "z");
        add(0, path, string("last"));
        holds(1, path, TopicState.REPLICA_UPDATED, "last");
        // The principal is created again here, so this case does not depend on the session case
        // having run.
        MEMBERS.get(0).security().updateSystemAuthenticationStore(null, new SecurityCommandScript(
            "principal admin operator\npassword admin secret")).join();
        // Collects incoming messages so the test can wait for each one in the order they arrive.
        final BlockingQueue<Message> received = new LinkedBlockingQueue<>();
        final ClientConnection client = ClientConnection.connect("127.0.0.1", MEMBERS.get(0).connector().getPort(),
            "admin", "secret", Map.of(), 60000L, received::add);
        final SessionId id = SessionIdImpl.parseString(client.getSessionId());
        // Sets a session property before the drop, so the survivor's copy of the session can be
        // checked afterwards.
        client.request(SET_SESSION_PROPERTIES.getId(), new SetSessionPropertiesRequest(id, Map.of("colour", "red"),
            List.of())).get(5, TimeUnit.SECONDS);
        // The first message after subscribing must be the subscription notice.
        client.request(SUBSCRIPTION_CONTROL.getId(), new SubscriptionRequest(id, path, "")).get(5, TimeUnit.SECONDS);
        assertEquals(TopicMessage.Type.SUBSCRIPTION, ((TopicMessage) received.poll(5, TimeUnit.SECONDS)).getType());
        // Unlike close, a drop leaves the session open to a reconnect.
        client.drop();

        // Removed from SERVERS so that stopTheMembers does not stop this server again.
        SERVERS.remove(0).shutdown("test", null);
        // The survivor's replica must become a cluster topic that keeps its last value.
        holds(1, path, TopicState.CLUSTER, "last");
        // The first reconnect after the takeover reports message loss.
        assertEquals(ResponseCode.RECONNECTED_WITH_MESSAGE_LOSS,
            client.reconnect("127.0.0.1", MEMBERS.get(1).connector().getPort()));
        // The session property set on member 0 must be present on the survivor.
        assertEquals("red", MEMBERS.get(1).clients().getClient(id).toClientInfo().getSessionProperties().get("colour"));
        // The survivor subscribes the session again, which the client sees as a new subscription
        // notice.
        assertEquals(TopicMessage.Type.SUBSCRIPTION, ((TopicMessage) received.poll(5, TimeUnit.SECONDS)).getType());
        topic(1, path).updateAsync(OperationType.APPLICATION, string("after")).toCompletableFuture().get();
        // A value set on the survivor reaches the client as a value message.
        assertEquals(TopicMessage.Type.VALUE, ((TopicMessage) received.poll(5, TimeUnit.SECONDS)).getType());
        // A second reconnect to the same member reports no loss.
        assertEquals(ResponseCode.RECONNECTED, client.reconnect("127.0.0.1", MEMBERS.get(1).connector().getPort()));
    }
}
