/*
 * Tests the server metrics services on a started server. Before each test, the role operator gets
 * VIEW_SERVER and CONTROL_SERVER, and a session with that role is opened. Requests go in as
 * service messages on that session's channel, and StandaloneWiring.reply picks the answer out of
 * the inherited received list. Helpers read one named value from a ServerMetrics reply, or one
 * metric per entity from an entity class reply. The tests cover session and topic counts, the
 * per-server entity class request, a TCP client's metrics request and its message counts, metric
 * collectors, and a metric alert that creates a topic.
 */
package com.dortaria.diffusion;

import static com.dortaria.diffusion.command.services.definition.CommonServices.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.control.clients.ClientControl.CloseReason;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.clients.impl.*;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.comms.connector.ConnectorManagerImpl;
import com.dortaria.diffusion.comms.tcp.ClientConnection;
import com.dortaria.diffusion.message.*;
import com.dortaria.diffusion.messagechannel.*;
import com.dortaria.diffusion.metrics.alerts.SetMetricAlertRequest;
import com.dortaria.diffusion.security.SecurityServicesImpl;
import com.dortaria.diffusion.server.security.persistence.store.systemauthentication.SystemAuthenticationStore;
import com.dortaria.diffusion.statistics.*;
import com.dortaria.diffusion.statistics.metriccollectors.*;
import com.dortaria.diffusion.topics.TopicTree;

import java.util.*;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.*;

/** The metrics of a started server, as a session with VIEW_SERVER and CONTROL_SERVER asks for them. */
class ServerMetricsTest extends StartedServer {
    /**
     * The session that every reply helper sends through, opened afresh before each test. It has
     * Team "red" and stays open, so it counts towards the session metrics that the tests assert.
     */
    private ClientPackageInterface operator;

    @BeforeEach
    void grant() throws Exception {
        // Grants the permissions before the session that takes the role is opened.
        StandaloneWiring.security(server.getComponent(SecurityServicesImpl.class),
            "global operator VIEW_SERVER CONTROL_SERVER");
        // Every message sent to this session lands in received, which reply clears and then polls.
        operator = StandaloneWiring.connect(server, "operator", received::add);
    }

    /**
     * Returns the reply body. A failed request comes back as an ErrorReasonException body rather
     * than being thrown.
     */
    private Object reply(int serviceId, Object request) throws InterruptedException {
        return StandaloneWiring.reply(operator, received, serviceId, request);
    }

    private void addTopics(String... paths) throws Exception {
        for (String path : paths) {
            // Each path becomes a STRING topic with value "v" and no properties, added as a string
            // topic.
            add(path, TopicType.STRING, "v", Map.of());
        }
    }

    /** @return a session with the Team, taking in a message of {@code bytes} */
    private ClientPackageInterface connect(String team, int bytes) {
        // The session has no roles and drops what it is sent, so it adds to session counts but
        // never disturbs received.
        final ClientPackageInterface session =
            StandaloneWiring.connect(server.getComponent(ClientFactory.class), team, "", m -> { });
        ((ServerSessionMessageChannelListener) session).updateInboundStatistics(1, 1, bytes);
        return session;
    }

    private long serverMetric(String entityClass, String name) throws Exception {
        // Fetches a fresh ServerMetrics through the operator on every call, so successive calls
        // can see changed values.
        return serverMetric((ServerMetrics) reply(GET_SERVER_METRICS.getId(), null), entityClass, name);
    }

    private static long serverMetric(ServerMetrics metrics, String entityClass, String name) {
        int i = 0;
        // Entities pair a class name with its metric names, and getValues is parallel to them by
        // index. An absent class runs i off the end and throws IndexOutOfBoundsException.
        while (!metrics.getEntities().get(i).getFirst().equals(entityClass)) {
            i++;
        }
        // The name's position in that entity's name list indexes its value array. An absent name
        // gives -1 and an ArrayIndexOutOfBoundsException.
        return metrics.getValues().get(i)[metrics.getEntities().get(i).getSecond().indexOf(name)];
    }

    /** @return the named metric of each entity of the class, after its labels */
    private String entityMetric(String entityClass, String name) throws Exception {
        // Asks for the class's metrics on the server named "default". Another name fails, as the
        // next test shows.
        final MeasuredEntityClassMetrics metrics = (MeasuredEntityClassMetrics) reply(
            GET_MEASURED_ENTITY_CLASS_METRICS.getId(), new MeasuredEntityClassMetricsRequest("default", entityClass));
        // The column of the wanted metric within each entity's value array.
        final int i = metrics.getNames().indexOf(name);
        // Each entity becomes labels=value, for example "{collector=prices}=2". Sorting makes the
        // order stable, and "{c..." sorts before "{}" because 'c' comes before '}', so the
        // unlabelled entity always ends the list.
        return metrics.getEntities().stream().map(e -> e.getFirst() + "=" + e.getSecond()[i]).sorted()
            .collect(Collectors.toList()).toString();
    }

    @Test
    void serverMetricsCountSessionsAndTopicsAsTheyOpenAndClose() throws Exception {
        // A baseline, so the later assertion counts only the two topics this test adds.
        final long topics = serverMetric("topic", "count");
        final ClientPackageInterface other = connect("blue", 0);
        addTopics("a", "b");
        // Two sessions: the operator and other.
        assertEquals(2, serverMetric("session", "sessions"));
        assertEquals(topics + 2, serverMetric("topic", "count"));

        assertTrue(other.close(CloseReason.CLOSED_BY_CONTROLLER, null));
        // Waits up to about 5 s (250 polls of 20 ms) for the count to fall to 1. The test allows
        // the drop to lag the close.
        for (int i = 0; i < 250 && serverMetric("session", "sessions") != 1; i++) {
            Thread.sleep(20);
        }
        assertEquals(1, serverMetric("session", "sessions"));
    }

    @Test
    void entityClassMetricsAnswerForThisServerAndFailForAnother() throws Exception {
        // The entity class request's unlabelled entity must equal the server-wide count, giving
        // for example "[{}=4]".
        assertEquals("[{}=" + serverMetric("topic", "count") + "]", entityMetric("topic", "count"));
        // Naming a server other than "default" fails with INVALID_DATA.
        assertEquals(ErrorReason.INVALID_DATA, ((ErrorReasonException) reply(GET_MEASURED_ENTITY_CLASS_METRICS.getId(),
            new MeasuredEntityClassMetricsRequest("other", "topic"))).getErrorReason());
    }

    /** @return the TCP sessions' inbound and outbound messages and bytes, as the client asks for them */
    private static List<Long> traffic(ClientConnection client) throws Exception {
        // Sent over the TCP connection, waiting up to 5 s for the answer.
        final ServerMetrics metrics = client.<ServerMetrics>request(GET_SERVER_METRICS.getId(), null).get(5, SECONDS);
        // The four values come back in this fixed order, which the test's index-based checks rely
        // on.
        return Stream.of("inbound_messages", "outbound_messages", "inbound_bytes", "outbound_bytes")
            .map(name -> serverMetric(metrics, "session", name)).toList();
    }

    @Test
    void clientGetsTheFamiliesFilteredByNameAndItsSessionCountsItsFrames() throws Exception {
        final SystemAuthenticationStore store = server.getComponent(SystemAuthenticationStore.class);
        // Adds principal admin with role operator and password secret, so the TCP login below
        // succeeds. Errors from the script are collected but not checked.
        store.setModel(store.getModel().apply("principal admin operator\npassword admin secret", new ArrayList<>()));
        // Connects over TCP to the loopback address, on the port of the server's connector.
        final ClientConnection client = ClientConnection.connect("127.0.0.1",
            server.getComponent(ConnectorManagerImpl.class).getPort(), "admin", "secret", Map.of(), 0L, m -> { });
        final List<Long> before = traffic(client);

        // Asks only for these two families. The assertion that follows expects exactly these two
        // back, each with a positive first sample.
        final MetricsResultImpl result = client.<MetricsResultImpl>request(GET_METRICS.getId(),
            new SerializableMetricsRequest(Set.of("jvm_threads_current", "diffusion_session_sessions"))).get(5, SECONDS);
        assertEquals(Map.of("jvm_threads_current", true, "diffusion_session_sessions", true),
            result.getFamilies().stream().collect(Collectors.toMap(f -> f.name, f -> f.samples.get(0).value > 0)));
        final List<Long> after = traffic(client);
        // Two request and reply exchanges lie between the snapshots, so each message count must
        // rise by exactly 2. Byte counts only need to grow.
        assertEquals(List.of(before.get(0) + 2, before.get(1) + 2), after.subList(0, 2));
        assertTrue(after.get(2) > before.get(2) && after.get(3) > before.get(3), before + " " + after);
    }

    @Test
    void collectorsReportTheSessionsAndTopicsTheyMatch() throws Exception {
        addTopics("p/a", "q");
        // prices matches topics under p/, here p/a and later p/b. reds matches sessions whose Team
        // is red.
        reply(PUT_TOPIC_METRIC_COLLECTOR.getId(), new TopicMetricCollectorImpl("prices", "regex:p/.*"));
        reply(PUT_SESSION_METRIC_COLLECTOR.getId(), new SessionMetricCollectorImpl("reds", "Team = 'red'"));
        connect("blue", 10);
        connect("red", 100);
        // Added after the collector was put, yet still counted under prices, giving 2.
        addTopics("p/b");
        final String topics = "{}=" + serverMetric("topic", "count") + "]";
        assertEquals("[{collector=prices}=2, " + topics, entityMetric("topic", "count"));
        // The operator's Team is red too.
        assertEquals("[{collector=reds}=2, {}=3]", entityMetric("session", "sessions"));
        // Only the red session fed bytes (100). The total adds blue's 10, making 110.
        assertEquals("[{collector=reds}=100, {}=110]", entityMetric("session", "inbound_bytes"));

        reply(REMOVE_TOPIC_METRIC_COLLECTOR.getId(), "prices");
        // Once prices is removed, only the unlabelled entity remains.
        assertEquals("[" + topics, entityMetric("topic", "count"));
    }

    @Test
    void aTopicCollectorCountsNoUpdateOfTheTopicsItDoesNotMove() throws Exception {
        addTopics("q");
        final long updates = serverMetric("topic", "updates");
        // fx matches no topic, so putting and removing it must leave the update count of topic q
        // unchanged.
        reply(PUT_TOPIC_METRIC_COLLECTOR.getId(), new TopicMetricCollectorImpl("fx", "regex:fx/.*"));
        reply(REMOVE_TOPIC_METRIC_COLLECTOR.getId(), "fx");
        assertEquals(updates, serverMetric("topic", "updates"));
    }

    @Test
    void alertOnAServerMetricPublishesItsTopic() throws Exception {
        // The operator's own session makes diffusion_session_sessions at least 1. The alert should
        // therefore fire and create topic b/c.
        reply(SET_METRIC_ALERT.getId(), new SetMetricAlertRequest("busy", "diffusion_session_sessions >= 1 topic b/c"));
        final TopicTree tree = server.getComponent(TopicTree.class);
        // Polls up to about 5 s (100 polls of 50 ms) for the alert's topic to appear in the tree.
        for (int i = 0; i < 100 && tree.findTopic("b/c") == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull(tree.findTopic("b/c"));
    }
}
