package com.dortaria.diffusion;

import static com.dortaria.diffusion.command.services.definition.CommonServices.AUTHENTICATOR;
import static com.dortaria.diffusion.command.services.definition.CommonServices.CONTROL_DEREGISTRATION;
import static com.dortaria.diffusion.command.services.definition.CommonServices.CONTROL_REGISTRATION;
import static com.dortaria.diffusion.command.services.definition.CommonServices.MISSING_TOPIC;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.control.clients.ClientControl.CloseReason;
import com.dortaria.diffusion.clients.impl.ClientPackageInterface;
import com.dortaria.diffusion.clients.impl.ClientServicesImpl;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.control.client.AuthenticationRequest;
import com.dortaria.diffusion.command.commands.control.client.AuthenticationResponse;
import com.dortaria.diffusion.command.commands.control.client.AuthenticationResponse.Decision;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionRequest;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicNotification;
import com.dortaria.diffusion.control.registration.AuthenticatorRegistrationParameters;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationParameters;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.ServiceMessage;
import com.dortaria.diffusion.messagechannel.MessageChannelImpl;
import com.dortaria.diffusion.security.SecurityServicesImpl;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Sessions of a started server register authenticators and topic handlers, which the server then asks. */
class ControlRegistrationTest {
    @TempDir
    Path home;

    private DiffusionController server;
    private final Map<ClientPackageInterface, List<Message>> received = new ConcurrentHashMap<>();

    @BeforeEach
    void start() throws Exception {
        server = StandaloneWiring.start(home, DiffusionControllerTest.TestLicenceLoader.class);
        StandaloneWiring.security(server.getComponent(SecurityServicesImpl.class),
            "global auth AUTHENTICATE REGISTER_HANDLER\nglobal handler REGISTER_HANDLER");
    }

    @AfterEach
    void stop() {
        server.shutdown("test", null);
        AccessControl.injectAuthorisation(null);
    }

    private ClientPackageInterface connect(String roles) {
        final List<Message> messages = new CopyOnWriteArrayList<>();
        final ClientPackageInterface client = StandaloneWiring.connect(server, roles, messages::add);
        received.put(client, messages);
        return client;
    }

    /** @return the next service message the session receives */
    private ServiceMessage next(ClientPackageInterface client) throws InterruptedException {
        final List<Message> messages = received.get(client);
        for (int i = 0; i < 500 && messages.stream().noneMatch(ServiceMessage.class::isInstance); i++) {
            Thread.sleep(10);
        }
        final ServiceMessage message = (ServiceMessage) messages.stream().filter(ServiceMessage.class::isInstance)
            .findFirst().orElseThrow();
        messages.remove(message);
        return message;
    }

    private Object request(ClientPackageInterface client, int service, Object body) throws InterruptedException {
        ((MessageChannelImpl) client.getMessageChannel()).receive(
            new ServiceMessage(service, new ConversationId(-1), body));
        final Object reply = next(client).getBody();
        return reply instanceof ErrorReasonException ? ((ErrorReasonException) reply).getErrorReason() : reply;
    }

    /** Answers the authenticator request that the session receives, with the decision. */
    private AuthenticationRequest answer(ClientPackageInterface authenticator, AuthenticationResponse response)
        throws InterruptedException {
        final ServiceMessage request = next(authenticator);
        ((MessageChannelImpl) authenticator.getMessageChannel()).receive(
            new ServiceMessage(AUTHENTICATOR.getId(), request.getConversationId(), response));
        return (AuthenticationRequest) request.getBody();
    }

    private static AuthenticationResponse decide(Decision decision) {
        return new AuthenticationResponse(decision, Set.of("R"), Map.of("Team", "green", "$Roles", "ROOT"));
    }

    @Test
    void authenticatorNeedsItsPermissionsAndGoesWhenItDeregistersOrCloses() throws Exception {
        final AuthenticatorRegistrationParameters name = new AuthenticatorRegistrationParameters("a");
        assertEquals(ErrorReason.ACCESS_DENIED, request(connect("handler"), CONTROL_REGISTRATION.getId(), name));
        final ClientPackageInterface first = connect("auth");
        assertNull(request(first, CONTROL_REGISTRATION.getId(), name));
        assertNull(request(first, CONTROL_DEREGISTRATION.getId(), name));
        final ClientPackageInterface second = connect("auth");
        assertNull(request(second, CONTROL_REGISTRATION.getId(), name));
        second.close(CloseReason.CLOSED_BY_CLIENT, null);
        assertNull(request(connect("auth"), CONTROL_REGISTRATION.getId(), name));
    }

    @Test
    void authenticatorsDecideInTurnBeforeTheSystemAuthenticationStore() throws Exception {
        final ClientPackageInterface first = connect("auth");
        final ClientPackageInterface second = connect("auth");
        request(first, CONTROL_REGISTRATION.getId(), new AuthenticatorRegistrationParameters("a"));
        request(second, CONTROL_REGISTRATION.getId(), new AuthenticatorRegistrationParameters("b"));
        final ClientPackageInterface session = connect("");

        final CompletableFuture<Boolean> allowed = session.reauthenticate("fred", () -> "pw", Map.of("Team", "blue"));
        final AuthenticationRequest asked = answer(first, decide(Decision.ABSTAIN));
        assertEquals(List.of("fred", "pw", "blue"),
            List.of(asked.principal(), asked.credentials(), asked.sessionProperties().get("Team")));
        answer(second, decide(Decision.ALLOW));
        assertTrue(allowed.get(5, SECONDS));
        assertEquals(List.of("fred", Set.of("R"), "green"), List.of(session.getPrincipal(),
            session.getAssignedRoles(), session.getSessionProperties().getProperty("Team")));

        final CompletableFuture<Boolean> denied = session.reauthenticate("joe", () -> "pw", Map.of());
        answer(first, decide(Decision.DENY));
        assertEquals(false, denied.get(5, SECONDS));
        final CompletableFuture<Boolean> byStore = session.reauthenticate("joe", () -> "pw", Map.of());
        answer(first, decide(Decision.ABSTAIN));
        answer(second, decide(Decision.ABSTAIN));
        assertEquals(false, byStore.get(5, SECONDS));
        assertEquals("fred", session.getPrincipal());
    }

    @Test
    void topicHandlerHearsOfSelectionsOfMissingTopicsUnderItsPath() throws Exception {
        final ClientPackageInterface handler = connect("handler");
        assertEquals(ErrorReason.INVALID_DATA,
            request(handler, CONTROL_REGISTRATION.getId(), new TopicControlRegistrationParameters("/")));
        assertNull(request(handler, CONTROL_REGISTRATION.getId(), new TopicControlRegistrationParameters("a")));
        final ClientPackageInterface session = connect("");

        server.getComponent(ClientServicesImpl.class)
            .subscribe(new SubscriptionRequest(session.getSessionId(), "a/b", "")).get();
        final ServiceMessage notification = next(handler);
        assertEquals(MISSING_TOPIC.getId(), notification.getServiceId());
        assertEquals(new MissingTopicNotification(session.getSessionId().toString(), "a/b"), notification.getBody());
    }

    @Test
    void registrationAtAHeldNameOrPathIsRefused() throws Exception {
        final ClientPackageInterface first = connect("auth");
        final ClientPackageInterface second = connect("auth");
        for (Object parameters : List.of(new AuthenticatorRegistrationParameters("a"),
            new TopicControlRegistrationParameters("a/b"))) {
            assertNull(request(first, CONTROL_REGISTRATION.getId(), parameters));
            assertEquals(ErrorReason.INCOMPATIBLE_STATE, request(second, CONTROL_REGISTRATION.getId(), parameters));
        }
        assertNull(request(second, CONTROL_REGISTRATION.getId(), new TopicControlRegistrationParameters("a")));
    }
}
