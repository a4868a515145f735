/*
 * Exercises a started server's control registration over real client connections: each test
 * connects sessions through the connector, registers authenticators or topic handlers, and checks
 * what the server sends back or decides. Every connection's pushed messages land in their own
 * queue in receivedByClient, so a test plays an authenticator by taking the next request from that
 * queue and responding to it. Before each test, grant creates principal auth, whose password is
 * its name, and gives role auth the permissions registration needs. Tests rely on that setup: a
 * session from connect("auth") may register, while one from connect("") is refused with
 * ACCESS_DENIED.
 */
package com.dortaria.diffusion;

import static com.dortaria.diffusion.command.commands.control.client.AuthenticationResponse.Decision.ABSTAIN;
import static com.dortaria.diffusion.command.commands.control.client.AuthenticationResponse.Decision.ALLOW;
import static com.dortaria.diffusion.command.commands.control.client.AuthenticationResponse.Decision.DENY;
import static com.dortaria.diffusion.session.impl.SessionIdImpl.parseString;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.clients.impl.ClientManagerImpl;
import com.dortaria.diffusion.clients.impl.ClientPackageInterface;
import com.dortaria.diffusion.clients.impl.ClientServicesImpl;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.control.client.AuthenticationRequest;
import com.dortaria.diffusion.command.commands.control.client.AuthenticationResponse;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionRequest;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicNotification;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.comms.connector.ConnectorManagerImpl;
import com.dortaria.diffusion.comms.tcp.ClientConnection;
import com.dortaria.diffusion.control.registration.AuthenticatorRegistrationParameters;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationParameters;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.ServiceMessage;
import com.dortaria.diffusion.security.SecurityServicesImpl;
import com.dortaria.diffusion.server.security.persistence.store.systemauthentication.SystemAuthenticationStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Clients over the connector register authenticators and topic handlers, which the server then asks. */
class ControlRegistrationTest extends StartedServer {
    /**
     * Authenticator and topic handler registrations both go through this one service id; only the
     * parameters object passed as the body differs.
     */
    private static final int REGISTER = CommonServices.CONTROL_REGISTRATION.getId();
    /**
     * Authenticator registration under name "a"; while one session holds this name a second
     * registration at it is refused, so tests needing two authenticators register the second as
     * "b".
     */
    private static final AuthenticatorRegistrationParameters NAME = new AuthenticatorRegistrationParameters("a");
    /**
     * Keyed by connection so next(client) reads only that client's messages; concurrent because
     * connections made through connecting() are put here from common pool threads.
     */
    private final Map<ClientConnection, BlockingQueue<Message>> receivedByClient = new ConcurrentHashMap<>();

    @BeforeEach
    void grant() throws Exception {
        // The model text adds principal auth with password auth and role auth; apply reports
        // problems into errors, so the empty-list check fails the test if the text was not
        // accepted.
        final SystemAuthenticationStore store = server.getComponent(SystemAuthenticationStore.class);
        final List<ErrorReport> errors = new ArrayList<>();
        store.setModel(store.getModel().apply("principal auth auth\npassword auth auth", errors));
        assertEquals(List.of(), errors);
        // Gives role auth the global AUTHENTICATE and REGISTER_HANDLER permissions, which the
        // first test shows a session needs before registration succeeds.
        StandaloneWiring.security(server.getComponent(SecurityServicesImpl.class),
            "global auth AUTHENTICATE REGISTER_HANDLER");
    }

    /** @return a client of the principal, whose password is its name, proposing the Team property */
    private ClientConnection connect(String principal) throws IOException {
        final BlockingQueue<Message> messages = new LinkedBlockingQueue<>();
        // The principal is also sent as the password, and session property Team=blue is proposed;
        // authenticators see it in their request and can replace it. messages::add puts every
        // pushed message for this client into its queue.
        final ClientConnection client = ClientConnection.connect("127.0.0.1",
            server.getComponent(ConnectorManagerImpl.class).getPort(), principal, principal, Map.of("Team", "blue"),
            0L, messages::add);
        receivedByClient.put(client, messages);
        return client;
    }

    /**
     * Connects on a common-pool thread because, with authenticators registered, the connection
     * only completes after this test thread answers their requests; calling connect() directly
     * would block with no one to answer.
     */
    private Future<ClientConnection> connecting(String principal) {
        return ForkJoinPool.commonPool().submit(() -> connect(principal));
    }

    private ServiceMessage next(ClientConnection client) throws InterruptedException {
        // Waits up to 5 seconds and returns null on timeout; every message the tests read here is
        // cast to ServiceMessage.
        return (ServiceMessage) receivedByClient.get(client).poll(5, SECONDS);
    }

    /**
     * Gives the response body, null for a plain success, or the ErrorReason when the request fails
     * with an ErrorReasonException, so tests can compare either with assertEquals; a 5 second
     * timeout surfaces as a TimeoutException.
     */
    private static Object request(ClientConnection client, int service, Object body) throws Exception {
        try {
            return client.request(service, body).get(5, SECONDS);
        }
        catch (ExecutionException e) {
            return ((ErrorReasonException) e.getCause()).getErrorReason();
        }
    }

    /** @return the authenticator request the client receives, which it answers with the decision */
    private AuthenticationRequest answer(ClientConnection authenticator, AuthenticationResponse.Decision decision)
        throws Exception {
        // Takes the next pushed message as the authentication request and answers with role R and
        // Team=green whatever the decision; the second test shows only an ALLOW makes those take
        // effect.
        final ServiceMessage request = next(authenticator);
        authenticator.respond(request, new AuthenticationResponse(decision, Set.of("R"), Map.of("Team", "green")));
        return (AuthenticationRequest) request.getBody();
    }

    @Test
    void authenticatorNeedsItsPermissionsAndGoesWhenItDeregistersOrCloses() throws Exception {
        assertEquals(ErrorReason.ACCESS_DENIED, request(connect(""), REGISTER, NAME));
        final ClientConnection first = connect("auth");
        assertNull(request(first, REGISTER, NAME));
        assertNull(request(first, CommonServices.CONTROL_DEREGISTRATION.getId(), NAME));
        final ClientConnection second = connect("auth");
        assertNull(request(second, REGISTER, NAME));
        // Closing the connection must free name "a" just as deregistering did, or the final
        // registration would be refused with INCOMPATIBLE_STATE as in
        // registrationAtAHeldNameOrPathIsRefused.
        second.close();
        assertNull(request(connect("auth"), REGISTER, NAME));
    }

    @Test
    void authenticatorsDecideInTurnBeforeTheSystemAuthenticationStore() throws Exception {
        final ClientConnection first = connect("auth");
        final ClientConnection second = connect("auth");
        // Registered in this order, so fred's request reaches first, which abstains, and then
        // second, which allows.
        request(first, REGISTER, NAME);
        request(second, REGISTER, new AuthenticatorRegistrationParameters("b"));

        final Future<ClientConnection> fred = connecting("fred");
        // The expected string traces the flow: fred's principal, credentials and Team=blue arrive
        // as sent, and the session ends with principal fred, roles [R] and Team green from
        // second's response.
        final AuthenticationRequest asked = answer(first, ABSTAIN);
        answer(second, ALLOW);
        final ClientPackageInterface session =
            server.getComponent(ClientManagerImpl.class).getClient(parseString(fred.get(5, SECONDS).getSessionId()));
        assertEquals("fred fred blue fred [R] green", String.join(" ", asked.principal(), asked.credentials(),
            asked.sessionProperties().get("Team"), session.getPrincipal(), session.getAssignedRoles().toString(),
            session.getSessionProperties().getProperty("Team")));

        final Future<ClientConnection> joe = connecting("joe");
        // A DENY from first ends the chain without asking second, so joe's connection fails and
        // its future throws ExecutionException.
        answer(first, DENY);
        assertThrows(ExecutionException.class, () -> joe.get(5, SECONDS));
        // When both authenticators abstain the system authentication store decides; auth/auth is
        // valid there and yields role auth rather than R.
        final Future<ClientConnection> byStore = connecting("auth");
        answer(first, ABSTAIN);
        answer(second, ABSTAIN);
        assertEquals(Set.of("auth"), server.getComponent(ClientManagerImpl.class)
            .getClient(parseString(byStore.get(5, SECONDS).getSessionId())).getAssignedRoles());
    }

    @Test
    void topicHandlerHearsOfSelectionsOfMissingTopicsUnderItsPath() throws Exception {
        final ClientConnection handler = connect("auth");
        // Path "/" is refused as INVALID_DATA, while "a" registers this session as handler for
        // paths under a.
        assertEquals(ErrorReason.INVALID_DATA, request(handler, REGISTER, new TopicControlRegistrationParameters("/")));
        assertNull(request(handler, REGISTER, new TopicControlRegistrationParameters("a")));
        // Only a/x is created, so of the two selections below a/x exists and a/b matches nothing.
        add("a/x", TopicType.STRING, null, Map.of());
        final String session = connect("auth").getSessionId();

        // Selecting a/x finds a topic; a/b does not, so the handler's first pushed message is the
        // MISSING_TOPIC notification with the subscribing session id and selector a/b.
        for (String selector : List.of("a/x", "a/b")) {
            server.getComponent(ClientServicesImpl.class)
                .subscribe(new SubscriptionRequest(parseString(session), selector, "")).get();
        }
        final ServiceMessage notification = next(handler);
        assertEquals(List.of(CommonServices.MISSING_TOPIC.getId(), new MissingTopicNotification(session, "a/b")),
            List.of(notification.getServiceId(), notification.getBody()));
    }

    @Test
    void registrationAtAHeldNameOrPathIsRefused() throws Exception {
        final ClientConnection first = connect("auth");
        final ClientConnection second = connect("auth");
        // The same rule is checked for both kinds of parameters: an authenticator name and a topic
        // path each accept only one holder.
        for (Object parameters : List.of(NAME, new TopicControlRegistrationParameters("a/b"))) {
            assertNull(request(first, REGISTER, parameters));
            assertEquals(ErrorReason.INCOMPATIBLE_STATE, request(second, REGISTER, parameters));
        }
        // A different path is accepted for second even though it is a, the parent of the a/b that
        // first holds.
        assertNull(request(second, REGISTER, new TopicControlRegistrationParameters("a")));
    }
}
