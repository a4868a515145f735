package com.dortaria.diffusion;

import static com.dortaria.diffusion.StandaloneWiring.string;
import static com.dortaria.diffusion.command.services.definition.CommonServices.LIST_METRIC_ALERTS;
import static com.dortaria.diffusion.command.services.definition.CommonServices.SUBSCRIPTION_CONTROL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.clients.impl.ClientManagerImpl;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionRequest;
import com.dortaria.diffusion.comms.connector.ConnectorManagerImpl;
import com.dortaria.diffusion.comms.tcp.ClientConnection;
import com.dortaria.diffusion.constraints.Unconstrained;
import com.dortaria.diffusion.datatype.internal.CborDataType;
import com.dortaria.diffusion.message.AbortNotificationMessage;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.TopicMessage;
import com.dortaria.diffusion.metrics.alerts.ListMetricAlertsResult;
import com.dortaria.diffusion.security.SecurityServicesImpl;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.server.security.persistence.store.systemauthentication.SystemAuthenticationStore;
import com.dortaria.diffusion.session.impl.SessionIdImpl;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.update.conditional.ConditionalUpdater;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Clients connected over TCP to a server started behind the licence, through its connector on a free port. */
class TcpConnectionTest {
    @TempDir
    Path home;

    private DiffusionController server;
    private int port;
    private final BlockingQueue<Message> received = new LinkedBlockingQueue<>();

    @BeforeEach
    void start() throws Exception {
        server = StandaloneWiring.start(home, DiffusionControllerTest.TestLicenceLoader.class);
        port = server.getComponent(ConnectorManagerImpl.class).getPort();
        final SystemAuthenticationStore store = server.getComponent(SystemAuthenticationStore.class);
        final List<ErrorReport> errors = new ArrayList<>();
        store.setModel(store.getModel().apply("principal admin operator\npassword admin secret\n"
            + "principal guest\npassword guest guest", errors));
        assertEquals(List.of(), errors);
        StandaloneWiring.security(server.getComponent(SecurityServicesImpl.class),
            "global operator VIEW_SERVER MODIFY_SESSION\npath operator t READ_TOPIC SELECT_TOPIC");
    }

    @AfterEach
    void stop() {
        server.shutdown("test", null);
        AccessControl.injectAuthorisation(null);
    }

    private ClientConnection connect(String principal, String password) throws IOException {
        return ClientConnection.connect("127.0.0.1", port, principal, password, Map.of(), 60000L, received::add);
    }

    private String next() throws InterruptedException {
        final TopicMessage message = (TopicMessage) received.poll(5, TimeUnit.SECONDS);
        return message.getType() + " " + message.getPath()
            + (message.getValue() == null ? "" : " " + CborDataType.STRING.readValue(message.getValue().getValue()));
    }

    private void set(String path, String value) throws Exception {
        server.getComponent(ConditionalUpdater.class).set(path, CborDataType.STRING, string(value),
            Unconstrained.get()).toCompletableFuture().get();
    }

    private ClientConnection subscribed() throws Exception {
        final TopicServices topics = server.getComponent(TopicServices.class);
        topics.addTopicAsync("t/a", OperationType.APPLICATION, topics.newInternalTopicSpecification(TopicType.STRING,
            Map.of()), Unconstrained.get(), string("one")).toCompletableFuture().get();
        final ClientConnection client = connect("admin", "secret");
        client.request(SUBSCRIPTION_CONTROL.getId(), new SubscriptionRequest(
            SessionIdImpl.parseString(client.getSessionId()), "t/a", "")).get(5, TimeUnit.SECONDS);
        assertEquals("SUBSCRIPTION t/a one", next());
        return client;
    }

    @Test
    void principalWithItsPasswordConnectsAndAWrongPasswordIsRefused() throws Exception {
        final ClientConnection client = connect("admin", "secret");
        assertNotNull(server.getComponent(ClientManagerImpl.class)
            .getClient(SessionIdImpl.parseString(client.getSessionId())));
        assertEquals(24, client.getSessionToken().toBytes().length);

        final IOException refused = assertThrows(IOException.class, () -> connect("admin", "guess"));
        assertTrue(refused.getMessage().contains("AUTHENTICATION_FAILED"), refused.getMessage());
    }

    @Test
    void requestIsAnsweredForAPermittedSessionAndDeniedForAnother() throws Exception {
        final ListMetricAlertsResult alerts =
            connect("admin", "secret").<ListMetricAlertsResult>request(LIST_METRIC_ALERTS.getId(), null)
                .get(5, TimeUnit.SECONDS);
        assertEquals(List.of(), alerts.getAlerts());

        final ExecutionException denied = assertThrows(ExecutionException.class,
            () -> connect("guest", "guest").request(LIST_METRIC_ALERTS.getId(), null).get(5, TimeUnit.SECONDS));
        assertEquals(ErrorReason.ACCESS_DENIED, ((ErrorReasonException) denied.getCause()).getErrorReason());
    }

    @Test
    void subscribedClientReceivesAnUpdate() throws Exception {
        subscribed();
        set("t/a", "two");
        assertEquals("VALUE t/a two", next());
    }

    @Test
    void closedClientsSessionIsGone() throws Exception {
        final ClientConnection client = connect("admin", "secret");
        client.close();
        assertSame(AbortNotificationMessage.INSTANCE, received.poll(5, TimeUnit.SECONDS));
        assertNull(server.getComponent(ClientManagerImpl.class)
            .getClient(SessionIdImpl.parseString(client.getSessionId())));
    }

    @Test
    void droppedClientReconnectsWithItsTokenAndReceivesTheMissedValue() throws Exception {
        final ClientConnection client = subscribed();
        client.drop();
        for (int i = 0; i < 500 && !server.getComponent(ClientManagerImpl.class)
            .getClient(SessionIdImpl.parseString(client.getSessionId())).isAwaitingReconnection(); i++) {
            Thread.sleep(10);
        }
        set("t/a", "missed");
        client.reconnect("127.0.0.1", port);
        assertEquals("VALUE t/a missed", next());
    }
}
