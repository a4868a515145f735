package com.dortaria.diffusion;

import static com.dortaria.diffusion.command.services.definition.CommonServices.GET_MEASURED_ENTITY_CLASS_METRICS;
import static com.dortaria.diffusion.command.services.definition.CommonServices.GET_METRICS;
import static com.dortaria.diffusion.command.services.definition.CommonServices.GET_SERVER_METRICS;
import static com.dortaria.diffusion.command.services.definition.CommonServices.PUT_SESSION_METRIC_COLLECTOR;
import static com.dortaria.diffusion.command.services.definition.CommonServices.PUT_TOPIC_METRIC_COLLECTOR;
import static com.dortaria.diffusion.command.services.definition.CommonServices.REMOVE_TOPIC_METRIC_COLLECTOR;
import static com.dortaria.diffusion.command.services.definition.CommonServices.SET_METRIC_ALERT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.control.clients.ClientControl.CloseReason;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.clients.impl.ClientFactory;
import com.dortaria.diffusion.clients.impl.ClientPackageInterface;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.constraints.Unconstrained;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.ServiceMessage;
import com.dortaria.diffusion.messagechannel.MessageChannelImpl;
import com.dortaria.diffusion.messagechannel.ServerSessionMessageChannelListener;
import com.dortaria.diffusion.metrics.alerts.SetMetricAlertRequest;
import com.dortaria.diffusion.security.SecurityServicesImpl;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetrics;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetricsRequest;
import com.dortaria.diffusion.statistics.MetricsResultImpl;
import com.dortaria.diffusion.statistics.SerializableMetricsRequest;
import com.dortaria.diffusion.statistics.ServerMetrics;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricCollectorImpl;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricCollectorImpl;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.TopicTree;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The metrics of a started server, as its sessions ask for them. */
class ServerMetricsTest {
    @TempDir
    Path home;

    private DiffusionController server;
    private ClientPackageInterface operator;
    private final List<Message> received = new CopyOnWriteArrayList<>();

    @BeforeEach
    void start() throws Exception {
        server = StandaloneWiring.start(home, DiffusionControllerTest.TestLicenceLoader.class);
        StandaloneWiring.security(server.getComponent(SecurityServicesImpl.class),
            "global operator VIEW_SERVER CONTROL_SERVER");
        operator = StandaloneWiring.connect(server, "operator", received::add);
    }

    @AfterEach
    void stop() {
        server.shutdown("test", null);
        AccessControl.injectAuthorisation(null);
    }

    private Object reply(int serviceId, Object request) throws InterruptedException {
        received.clear();
        ((MessageChannelImpl) operator.getMessageChannel()).receive(
            new ServiceMessage(serviceId, new ConversationId(5), request));
        for (int i = 0; i < 500 && received.isEmpty(); i++) {
            Thread.sleep(10);
        }
        return ((ServiceMessage) received.get(0)).getBody();
    }

    private void addTopics(String... paths) throws Exception {
        final TopicServices topics = server.getComponent(TopicServices.class);
        for (String path : paths) {
            topics.addTopicAsync(path, OperationType.APPLICATION, topics.newInternalTopicSpecification(
                TopicType.STRING, Map.of()), Unconstrained.get(), StandaloneWiring.string("v")).toCompletableFuture().get();
        }
    }

    private ClientPackageInterface connect(String team) {
        return StandaloneWiring.connect(server.getComponent(ClientFactory.class), team, "", m -> { });
    }

    /** @return each server entity class's metrics by name */
    private Map<String, Long> serverMetrics(String entityClass) throws Exception {
        final ServerMetrics metrics = (ServerMetrics) reply(GET_SERVER_METRICS.getId(), null);
        final int i = metrics.getEntities().stream().map(e -> e.getFirst()).collect(Collectors.toList())
            .indexOf(entityClass);
        final Map<String, Long> result = new TreeMap<>();
        for (int n = 0; n < metrics.getValues().get(i).length; n++) {
            result.put(metrics.getEntities().get(i).getSecond().get(n), metrics.getValues().get(i)[n]);
        }
        return result;
    }

    /** @return the named metric of each entity of the class, by its labels */
    private String entityMetric(String entityClass, String name) throws Exception {
        final MeasuredEntityClassMetrics metrics = (MeasuredEntityClassMetrics) reply(
            GET_MEASURED_ENTITY_CLASS_METRICS.getId(), new MeasuredEntityClassMetricsRequest("default", entityClass));
        final int i = metrics.getNames().indexOf(name);
        return metrics.getEntities().stream().map(e -> e.getFirst() + "=" + e.getSecond()[i]).sorted()
            .collect(Collectors.toList()).toString();
    }

    @Test
    void serverMetricsCountSessionsAndTopicsAsTheyOpenAndClose() throws Exception {
        final long topics = serverMetrics("topic").get("count");
        final ClientPackageInterface other = connect("blue");
        addTopics("a", "b");
        assertEquals(2L, serverMetrics("session").get("sessions"));
        assertEquals(topics + 2, serverMetrics("topic").get("count"));

        assertTrue(other.close(CloseReason.CLOSED_BY_CONTROLLER, null));
        for (int i = 0; i < 250 && serverMetrics("session").get("sessions") != 1; i++) {
            Thread.sleep(20);
        }
        assertEquals(1L, serverMetrics("session").get("sessions"));
    }

    @Test
    void entityClassMetricsAnswerForThisServerAndFailForAnother() throws Exception {
        addTopics("a");
        assertEquals("[{}=" + serverMetrics("topic").get("count") + "]", entityMetric("topic", "count"));
        assertEquals(ErrorReason.INVALID_DATA, ((ErrorReasonException) reply(GET_MEASURED_ENTITY_CLASS_METRICS.getId(),
            new MeasuredEntityClassMetricsRequest("other", "topic"))).getErrorReason());
    }

    @Test
    void expositionHoldsTheJvmAndServerFamiliesFilteredByName() throws Exception {
        final MetricsResultImpl result = (MetricsResultImpl) reply(GET_METRICS.getId(),
            new SerializableMetricsRequest(Set.of("jvm_threads_current", "diffusion_session_sessions")));
        assertEquals(Map.of("jvm_threads_current", true, "diffusion_session_sessions", true),
            result.getFamilies().stream().collect(Collectors.toMap(f -> f.name, f -> f.samples.get(0).value > 0)));
    }

    @Test
    void collectorsReportTheSessionsAndTopicsTheyMatch() throws Exception {
        addTopics("p/a", "q");
        reply(PUT_TOPIC_METRIC_COLLECTOR.getId(), new TopicMetricCollectorImpl("prices", "regex:p/.*"));
        reply(PUT_SESSION_METRIC_COLLECTOR.getId(), new SessionMetricCollectorImpl("reds", "Team = 'red'"));
        ((ServerSessionMessageChannelListener) connect("blue")).updateInboundStatistics(1, 1, 10);
        ((ServerSessionMessageChannelListener) connect("red")).updateInboundStatistics(1, 1, 100);
        addTopics("p/b");
        assertEquals("[{collector=prices}=2, {}=" + serverMetrics("topic").get("count") + "]",
            entityMetric("topic", "count"));
        // The operator's Team is red too.
        assertEquals("[{collector=reds}=2, {}=3]", entityMetric("session", "sessions"));
        assertEquals("[{collector=reds}=100, {}=110]", entityMetric("session", "inbound_bytes"));

        reply(REMOVE_TOPIC_METRIC_COLLECTOR.getId(), "prices");
        assertEquals("[{}=" + serverMetrics("topic").get("count") + "]", entityMetric("topic", "count"));
    }

    @Test
    void alertOnAServerMetricPublishesItsTopic() throws Exception {
        reply(SET_METRIC_ALERT.getId(),
            new SetMetricAlertRequest("busy", "diffusion_session_sessions >= 1 topic alerts/busy"));
        final TopicTree tree = server.getComponent(TopicTree.class);
        for (int i = 0; i < 100 && tree.findTopic("alerts/busy") == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull(tree.findTopic("alerts/busy"));
    }
}
