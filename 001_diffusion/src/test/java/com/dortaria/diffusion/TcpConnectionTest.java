/*
 * Starts an embedded server for each test with a one-second ping period and the test licence
 * loader, loads a system authentication model and role permissions, and then drives real TCP
 * clients through ClientConnection. Every client made by connect delivers into one shared blocking
 * queue, which next drains with a five-second wait, rendering each topic message as type, path and
 * optional string value. The helper subscribed builds a session subscribed to t/a, and drop leaves
 * that session held by the server, awaiting reconnection, which the reconnection and conflation
 * tests rely on.
 */
package com.dortaria.diffusion;

import static com.dortaria.diffusion.StandaloneWiring.string;
import static com.dortaria.diffusion.command.services.definition.CommonServices.LIST_METRIC_ALERTS;
import static com.dortaria.diffusion.command.services.definition.CommonServices.SET_CLIENT_CONFLATION;
import static com.dortaria.diffusion.command.services.definition.CommonServices.SUBSCRIPTION_CONTROL;
import static com.dortaria.diffusion.command.services.definition.CommonServices.UNSUBSCRIPTION_CONTROL;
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
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationRequest;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionRequest;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.response.ProtocolNegotiatorImpl;
import com.dortaria.diffusion.comms.connector.ConnectorManagerImpl;
import com.dortaria.diffusion.comms.tcp.ClientConnection;
import com.dortaria.diffusion.comms.tcp.MessageFromClientParser;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.constraints.Unconstrained;
import com.dortaria.diffusion.datatype.internal.BinaryDeltaType;
import com.dortaria.diffusion.datatype.internal.CborDataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.licence.agent.LicenceLoaderImpl;
import com.dortaria.diffusion.message.AbortNotificationMessage;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.TopicMessage;
import com.dortaria.diffusion.metrics.alerts.ListMetricAlertsResult;
import com.dortaria.diffusion.security.SecurityServicesImpl;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.server.security.persistence.store.systemauthentication.SystemAuthenticationStore;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdImpl;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.update.conditional.ConditionalUpdater;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Clients connected over TCP to a server started behind the licence, through its connector on a free port; the
 * server pings its sessions every second.
 */
class TcpConnectionTest {
    /**
     * JUnit supplies a fresh temporary directory per test, used as the server's home.
     */
    @TempDir
    Path home;

    private DiffusionController server;
    private int port;
    /**
     * Client callbacks add here from their own threads while the test thread polls, so a blocking
     * queue lets next wait for a message to arrive.
     */
    private final BlockingQueue<Message> received = new LinkedBlockingQueue<>();

    @BeforeEach
    void start() throws Exception {
        final Properties properties = new Properties();
        // A one-second ping period lets the ping test see an unresponsive session closed well
        // inside its ten-second wait.
        properties.setProperty(ConnectorManagerImpl.PING_PERIOD, "1000");
        // The overrides map swaps LicenceLoaderImpl for the test loader, so the server starts
        // behind the test licence.
        server = new DiffusionController(new BootstrapConfig(home, properties), ServerMode.EMBEDDED,
            new ExitManager(ServerMode.EMBEDDED),
            Map.of(LicenceLoaderImpl.class, DiffusionControllerTest.TestLicenceLoader.class));
        server.start();
        // The port is read only after start; the connector's port is needed by every connect and
        // reconnect.
        port = server.getComponent(ConnectorManagerImpl.class).getPort();
        final SystemAuthenticationStore store = server.getComponent(SystemAuthenticationStore.class);
        final List<ErrorReport> errors = new ArrayList<>();
        // The model gives admin the operator role, adds guest with no role, and denies anonymous
        // sessions; apply reports problems into errors, so the next line checks that the whole
        // model was accepted.
        store.setModel(store.getModel().apply("principal admin operator\npassword admin secret\n"
            + "principal guest\npassword guest guest\nanonymous DENY", errors));
        assertEquals(List.of(), errors);
        // Operator gets VIEW_SERVER and MODIFY_SESSION everywhere plus READ_TOPIC and SELECT_TOPIC
        // under t; guest gets nothing, which the denied-request test depends on.
        StandaloneWiring.security(server.getComponent(SecurityServicesImpl.class),
            "global operator VIEW_SERVER MODIFY_SESSION\npath operator t READ_TOPIC SELECT_TOPIC");
    }

    @AfterEach
    void stop() {
        server.shutdown("test", null);
        // The authorisation is injected statically, so it is reset here rather than left for the
        // next test's server.
        AccessControl.injectAuthorisation(null);
    }

    private ClientConnection connect(String principal, String password) throws IOException {
        // All sessions opened this way share the received queue, so tests using two of these
        // sessions must account for interleaved messages.
        return ClientConnection.connect("127.0.0.1", port, principal, password, Map.of(), 60000L, received::add);
    }

    private String next() throws InterruptedException {
        return next(received);
    }

    private static String next(BlockingQueue<Message> from) throws InterruptedException {
        // If nothing arrives within five seconds, poll yields null and the getType call below
        // fails the test; a non-topic message fails at the cast.
        final TopicMessage message = (TopicMessage) from.poll(5, TimeUnit.SECONDS);
        // For example, an update of t/a to two renders as VALUE t/a two, and an unsubscription,
        // which has no value, as UNSUBSCRIPTION t/a.
        return message.getType() + " " + message.getPath()
            + (message.getValue() == null ? "" : " " + CborDataType.STRING.readValue(message.getValue().getValue()));
    }

    private void set(String path, String value) throws Exception {
        // Waiting on the future means the update has been applied before the test checks what
        // clients receive.
        server.getComponent(ConditionalUpdater.class).set(path, CborDataType.STRING, string(value),
            Unconstrained.get()).toCompletableFuture().get();
    }

    private ClientConnection subscribed() throws Exception {
        final TopicServices topics = server.getComponent(TopicServices.class);
        // The initial value one is what the subscription notice delivers below.
        topics.addTopicAsync("t/a", OperationType.APPLICATION, topics.newInternalTopicSpecification(TopicType.STRING,
            Map.of()), Unconstrained.get(), string("one")).toCompletableFuture().get();
        final ClientConnection client = connect("admin", "secret");
        // The session subscribes itself to t/a by its own session id; consuming the subscription
        // notice afterwards leaves only later updates for next.
        client.request(SUBSCRIPTION_CONTROL.getId(), new SubscriptionRequest(
            SessionIdImpl.parseString(client.getSessionId()), "t/a", "")).get(5, TimeUnit.SECONDS);
        assertEquals("SUBSCRIPTION t/a one", next());
        return client;
    }

    /** Drops the client's connection and waits for its session to await reconnection. */
    private void drop(ClientConnection client) throws Exception {
        client.drop();
        // Polls up to 500 times at 10 ms, about five seconds; if the session never reaches that
        // state the loop just ends and later assertions fail.
        for (int i = 0; i < 500 && !server.getComponent(ClientManagerImpl.class)
            .getClient(SessionIdImpl.parseString(client.getSessionId())).isAwaitingReconnection(); i++) {
            Thread.sleep(10);
        }
    }

    @Test
    void principalWithItsPasswordConnectsAndAWrongPasswordIsRefused() throws Exception {
        final ClientConnection client = connect("admin", "secret");
        assertNotNull(server.getComponent(ClientManagerImpl.class)
            .getClient(SessionIdImpl.parseString(client.getSessionId())));
        // The session token handed to the client is expected to be 24 bytes.
        assertEquals(24, client.getSessionToken().toBytes().length);

        // A wrong password makes connect throw, and the message names the AUTHENTICATION_FAILED
        // reason.
        final IOException refused = assertThrows(IOException.class, () -> connect("admin", "guess"));
        assertTrue(refused.getMessage().contains("AUTHENTICATION_FAILED"), refused.getMessage());
        // An empty principal is an anonymous session, which the model denies.
        assertThrows(IOException.class, () -> connect("", ""));
    }

    @Test
    void requestIsAnsweredForAPermittedSessionAndDeniedForAnother() throws Exception {
        // Admin holds the operator role granted in start; a fresh server reports no alerts, so the
        // list is empty.
        final ListMetricAlertsResult alerts =
            connect("admin", "secret").<ListMetricAlertsResult>request(LIST_METRIC_ALERTS.getId(), null)
                .get(5, TimeUnit.SECONDS);
        assertEquals(List.of(), alerts.getAlerts());

        // Guest has no permissions; the future fails with an ExecutionException whose cause
        // carries ACCESS_DENIED.
        final ExecutionException denied = assertThrows(ExecutionException.class,
            () -> connect("guest", "guest").request(LIST_METRIC_ALERTS.getId(), null).get(5, TimeUnit.SECONDS));
        assertEquals(ErrorReason.ACCESS_DENIED, ((ErrorReasonException) denied.getCause()).getErrorReason());
    }

    @Test
    void subscribedClientReceivesUpdatesAndItsUnsubscription() throws Exception {
        final ClientConnection client = subscribed();
        set("t/a", "two");
        assertEquals("VALUE t/a two", next());
        // This value is long enough that the following delta is sent as a DELTA message.
        final String three = "two, long enough for a delta to cost less than the value";
        set("t/a", three);
        // The delta turns three into the same text with two replaced by TWO.
        server.getComponent(ConditionalUpdater.class).applyDelta("t/a", CborDataType.STRING, IBytes.toIBytes(
            BinaryDeltaType.INSTANCE.toBytes(BinaryDeltaType.INSTANCE.diff(string(three), string(three.replace("two", "TWO"))))),
            Unconstrained.get()).toCompletableFuture().get();
        // A set arrives as VALUE, the delta as DELTA, and the expected text shows the full new
        // value rather than the delta bytes.
        assertEquals(List.of("VALUE t/a " + three, "DELTA t/a " + three.replace("two", "TWO")), List.of(next(), next()));
        client.request(UNSUBSCRIPTION_CONTROL.getId(), new SubscriptionRequest(
            SessionIdImpl.parseString(client.getSessionId()), "t/a", "")).get(5, TimeUnit.SECONDS);
        assertEquals("UNSUBSCRIPTION t/a", next());
    }

    @Test
    void closedClientsSessionIsGone() throws Exception {
        final ClientConnection client = connect("admin", "secret");
        // Closing the client puts the abort notification in the queue before the session is
        // checked.
        client.close();
        assertSame(AbortNotificationMessage.INSTANCE, received.poll(5, TimeUnit.SECONDS));
        assertNull(server.getComponent(ClientManagerImpl.class)
            .getClient(SessionIdImpl.parseString(client.getSessionId())));
    }

    @Test
    void droppedClientReconnectsWithItsTokenAndReceivesTheMissedValue() throws Exception {
        final ClientConnection client = subscribed();
        // The update below happens while the session has no connection, so it must be held for the
        // session.
        drop(client);
        set("t/a", "missed");
        // Reconnecting with the session's token resumes the same session, and the missed update is
        // delivered.
        client.reconnect("127.0.0.1", port);
        assertEquals("VALUE t/a missed", next());
    }

    @Test
    void reconnectedConflatedSessionGetsTheLatestValueOfEachTopicAndAPlainOneEveryUpdate() throws Exception {
        // This session subscribes only to t/a, through the shared received queue.
        final ClientConnection plain = subscribed();
        final TopicServices topics = server.getComponent(TopicServices.class);
        topics.addTopicAsync("t/b", OperationType.APPLICATION, topics.newInternalTopicSpecification(TopicType.STRING,
            Map.of()), Unconstrained.get(), string("one")).toCompletableFuture().get();
        // A separate queue keeps the conflated session's messages apart from the plain one's.
        final BlockingQueue<Message> conflatedReceived = new LinkedBlockingQueue<>();
        final ClientConnection conflated =
            ClientConnection.connect("127.0.0.1", port, "admin", "secret", Map.of(), 60000L, conflatedReceived::add);
        final InternalSessionId id = SessionIdImpl.parseString(conflated.getSessionId());
        conflated.request(SET_CLIENT_CONFLATION.getId(), new SetClientQueueConflationRequest(id, true))
            .get(5, TimeUnit.SECONDS);
        // The regex selector subscribes to both t/a and t/b; the two reads below discard their
        // subscription notices.
        conflated.request(SUBSCRIPTION_CONTROL.getId(), new SubscriptionRequest(id, "regex:t/.*", ""))
            .get(5, TimeUnit.SECONDS);
        next(conflatedReceived);
        next(conflatedReceived);
        drop(plain);
        drop(conflated);
        // While both sessions are disconnected, each topic goes to two and then three, giving four
        // updates in all.
        for (String value : List.of("two", "three")) {
            set("t/a", value);
            set("t/b", value);
        }
        plain.reconnect("127.0.0.1", port);
        conflated.reconnect("127.0.0.1", port);

        // The plain session gets both t/a updates in order and nothing for t/b, to which it is not
        // subscribed.
        assertEquals(List.of("VALUE t/a two", "VALUE t/a three"), List.of(next(), next()));
        // The conflated session gets only the latest value of each topic, three.
        assertEquals(List.of("VALUE t/a three", "VALUE t/b three"),
            List.of(next(conflatedReceived), next(conflatedReceived)));
        // No third message within 200 ms shows the earlier values were replaced, not queued behind
        // the latest.
        assertNull(conflatedReceived.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    void pingsKeepAnAnsweringSessionAndCloseAnUnresponsiveOne() throws Exception {
        final ClientConnection answering = connect("admin", "secret");
        // A raw socket negotiates a guest session and then never reads or answers pings.
        final Socket silent = new Socket("127.0.0.1", port);
        final ProtocolNegotiatorImpl negotiator = new ProtocolNegotiatorImpl();
        silent.getOutputStream().write(negotiator.format(new ProtocolNegotiatorImpl.Connect(
            ProtocolVersion.PROTOCOL_25_VERSION, 0L, "guest", "guest", Map.of())));
        // Reads the handshake response frame, waiting up to 1000 ms, to learn the new session's
        // id.
        final String unresponsive = negotiator.parseResponse(MessageFromClientParser.readFrame(
            new DataInputStream(silent.getInputStream()), 1000)).sessionId();
        final ClientManagerImpl clients = server.getComponent(ClientManagerImpl.class);
        // Waits up to 1000 times 10 ms, about ten seconds, for the ping mechanism to close the
        // silent session.
        for (int i = 0; i < 1000 && clients.getClient(SessionIdImpl.parseString(unresponsive)) != null; i++) {
            Thread.sleep(10);
        }
        assertNull(clients.getClient(SessionIdImpl.parseString(unresponsive)));
        // The ClientConnection session answers pings, so it stays connected over the same period.
        assertTrue(clients.getClient(SessionIdImpl.parseString(answering.getSessionId())).isConnected());
        silent.close();
    }
}
