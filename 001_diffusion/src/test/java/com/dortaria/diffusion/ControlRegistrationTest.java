package com.dortaria.diffusion;

import static com.dortaria.diffusion.command.commands.control.client.AuthenticationResponse.Decision.ABSTAIN;
import static com.dortaria.diffusion.command.commands.control.client.AuthenticationResponse.Decision.ALLOW;
import static com.dortaria.diffusion.command.commands.control.client.AuthenticationResponse.Decision.DENY;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.control.clients.ClientControl.CloseReason;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.clients.impl.ClientPackageInterface;
import com.dortaria.diffusion.clients.impl.ClientServicesImpl;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.control.client.AuthenticationRequest;
import com.dortaria.diffusion.command.commands.control.client.AuthenticationResponse;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionRequest;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicNotification;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.constraints.Unconstrained;
import com.dortaria.diffusion.control.registration.AuthenticatorRegistrationParameters;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationParameters;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.message.AbortNotificationMessage;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.ServiceMessage;
import com.dortaria.diffusion.messagechannel.MessageChannelImpl;
import com.dortaria.diffusion.security.SecurityServicesImpl;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.topic.TopicServices;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Sessions of a started server register authenticators and topic handlers, which the server then asks. */
class ControlRegistrationTest {
    private static final int REGISTER = CommonServices.CONTROL_REGISTRATION.getId();
    private static final AuthenticatorRegistrationParameters NAME = new AuthenticatorRegistrationParameters("a");
    @TempDir
    Path home;

    private DiffusionController server;
    private final Map<ClientPackageInterface, BlockingQueue<Message>> received = new ConcurrentHashMap<>();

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
        final BlockingQueue<Message> messages = new LinkedBlockingQueue<>();
        final ClientPackageInterface client = StandaloneWiring.connect(server, roles, messages::add);
        received.put(client, messages);
        return client;
    }

    /** @return the message the session receives next */
    private ServiceMessage next(ClientPackageInterface client) throws InterruptedException {
        return (ServiceMessage) received.get(client).poll(5, SECONDS);
    }

    /** @return the reply to the session's request, a failure as its reason */
    private Object request(ClientPackageInterface client, int service, Object body) throws InterruptedException {
        ((MessageChannelImpl) client.getMessageChannel()).receive(
            new ServiceMessage(service, new ConversationId(-1), body));
        final Object reply = next(client).getBody();
        return reply instanceof ErrorReasonException ? ((ErrorReasonException) reply).getErrorReason() : reply;
    }

    /** @return the authenticator request the session receives, which it answers with the decision */
    private AuthenticationRequest answer(ClientPackageInterface authenticator, AuthenticationResponse.Decision decision)
        throws InterruptedException {
        final ServiceMessage request = next(authenticator);
        ((MessageChannelImpl) authenticator.getMessageChannel()).receive(new ServiceMessage(request.getServiceId(),
            request.getConversationId(), new AuthenticationResponse(decision, Set.of("R"), Map.of("Team", "green"))));
        return (AuthenticationRequest) request.getBody();
    }

    @Test
    void authenticatorNeedsItsPermissionsAndGoesWhenItDeregistersOrCloses() throws Exception {
        assertEquals(ErrorReason.ACCESS_DENIED, request(connect("handler"), REGISTER, NAME));
        final ClientPackageInterface first = connect("auth");
        assertNull(request(first, REGISTER, NAME));
        assertNull(request(first, CommonServices.CONTROL_DEREGISTRATION.getId(), NAME));
        final ClientPackageInterface second = connect("auth");
        assertNull(request(second, REGISTER, NAME));
        second.close(CloseReason.CLOSED_BY_CLIENT, null);
        assertEquals(AbortNotificationMessage.INSTANCE, received.get(second).poll(5, SECONDS));
        assertNull(request(connect("auth"), REGISTER, NAME));
    }

    @Test
    void authenticatorsDecideInTurnBeforeTheSystemAuthenticationStore() throws Exception {
        final ClientPackageInterface first = connect("auth");
        final ClientPackageInterface second = connect("auth");
        request(first, REGISTER, NAME);
        request(second, REGISTER, new AuthenticatorRegistrationParameters("b"));
        final ClientPackageInterface session = connect("");

        final CompletableFuture<Boolean> allowed = session.reauthenticate("fred", () -> "pw", Map.of("Team", "blue"));
        final AuthenticationRequest asked = answer(first, ABSTAIN);
        answer(second, ALLOW);
        assertEquals("fred pw blue true [R] green", String.join(" ", asked.principal(), asked.credentials(),
            asked.sessionProperties().get("Team"), allowed.get(5, SECONDS).toString(),
            session.getAssignedRoles().toString(), session.getSessionProperties().getProperty("Team")));

        final CompletableFuture<Boolean> denied = session.reauthenticate("", null, Map.of());
        answer(first, DENY);
        assertEquals(List.of(false, "fred"), List.of(denied.get(5, SECONDS), session.getPrincipal()));
        final CompletableFuture<Boolean> byStore = session.reauthenticate("", null, Map.of());
        answer(first, ABSTAIN);
        answer(second, ABSTAIN);
        assertEquals(List.of(true, ""), List.of(byStore.get(5, SECONDS), session.getPrincipal()));
    }

    @Test
    void topicHandlerHearsOfSelectionsOfMissingTopicsUnderItsPath() throws Exception {
        final ClientPackageInterface handler = connect("handler");
        assertEquals(ErrorReason.INVALID_DATA, request(handler, REGISTER, new TopicControlRegistrationParameters("/")));
        assertNull(request(handler, REGISTER, new TopicControlRegistrationParameters("a")));
        final TopicServices topics = server.getComponent(TopicServices.class);
        topics.addTopicAsync("a/x", OperationType.APPLICATION, topics.newInternalTopicSpecification(TopicType.STRING,
            Map.of()), Unconstrained.get(), null).toCompletableFuture().get();
        final ClientPackageInterface session = connect("");

        for (String selector : List.of("a/x", "a/b")) {
            server.getComponent(ClientServicesImpl.class)
                .subscribe(new SubscriptionRequest(session.getSessionId(), selector, "")).get();
        }
        final ServiceMessage notification = next(handler);
        assertEquals(List.of(CommonServices.MISSING_TOPIC.getId(),
            new MissingTopicNotification(session.getSessionId().toString(), "a/b")),
            List.of(notification.getServiceId(), notification.getBody()));
    }

    @Test
    void registrationAtAHeldNameOrPathIsRefused() throws Exception {
        final ClientPackageInterface first = connect("auth");
        final ClientPackageInterface second = connect("auth");
        for (Object parameters : List.of(NAME, new TopicControlRegistrationParameters("a/b"))) {
            assertNull(request(first, REGISTER, parameters));
            assertEquals(ErrorReason.INCOMPATIBLE_STATE, request(second, REGISTER, parameters));
        }
        assertNull(request(second, REGISTER, new TopicControlRegistrationParameters("a")));
    }
}
