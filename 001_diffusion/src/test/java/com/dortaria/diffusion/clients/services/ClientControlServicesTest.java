/*
 * Drives the session control services one by one, each built from the container field pico,
 * against real sessions from ClientFactory that carry a Team property. call() registers the
 * service class on first use and invokes onRequest with a Reply that records whichever of respond
 * or fail the service used. respond() and count() then assert success and unwrap the result. Each
 * connected session's messages are kept in received, which awaitClosed() and events() read to see
 * aborts and listener notifications. Tests cover services that act on one session id and filter
 * variants that act on every session whose properties match.
 */
package com.dortaria.diffusion.clients.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.StandaloneWiring;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.clients.impl.ClientFactory;
import com.dortaria.diffusion.clients.impl.ClientPackageInterface;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesRequest;
import com.dortaria.diffusion.command.commands.control.client.CloseClientRequest;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesResult;
import com.dortaria.diffusion.command.commands.control.client.SessionEventListenerRegistrationRequest;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEvent;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesListenerRegistrationRequest;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationRequest;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesResult;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionByFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionRequest;
import com.dortaria.diffusion.command.commands.control.client.UnsubscribeAllByFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.UnsubscribeAllControlRequest;
import com.dortaria.diffusion.command.commands.control.topics.GetSelectorsRequest;
import com.dortaria.diffusion.command.commands.control.topics.GetSelectorsResult;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQuery;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQueryResult;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.receiver.CommandService.ServiceCallback;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.message.AbortNotificationMessage;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.ServiceMessage;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal.RestoreAuthentication;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;
import com.dortaria.diffusion.session.impl.SessionIdImpl;
import com.dortaria.diffusion.types.ErrorReportList;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The control services through the components as a standalone server wires them, on sessions made by ClientFactory. */
class ClientControlServicesTest extends StandaloneWiring {
    /**
     * Messages each connected session was sent; concurrent collections let additions and reads
     * happen without locking.
     */
    private final Map<ClientPackageInterface, List<Message>> received = new ConcurrentHashMap<>();

    private ClientPackageInterface connected(String team) {
        final List<Message> messages = new CopyOnWriteArrayList<>();
        // The second argument becomes the Team property; every message sent to the session goes to
        // its list.
        final ClientPackageInterface client =
            connect(pico.getComponent(ClientFactory.class), team, "", messages::add);
        received.put(client, messages);
        assertTrue(client.isConnected());
        return client;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private <R> Reply<R> call(Class<? extends CommandService> service, Object caller, Object request) {
        // A service class is added to the container on first use, so only the services a test
        // calls are registered.
        if (pico.getComponent(service) == null) {
            pico.addComponent(service);
        }
        final Reply<R> reply = new Reply<>();
        ((CommandService) pico.getComponent(service)).onRequest(caller, request, reply);
        return reply;
    }

    private <R> R respond(@SuppressWarnings("rawtypes") Class<? extends CommandService> service, Object request) {
        final Reply<R> reply = call(service, null, request);
        // reason stays null unless the service called fail; the failure text is the assertion
        // message.
        assertNull(reply.reason, reply.text);
        return reply.response;
    }

    private int count(@SuppressWarnings("rawtypes") Class<? extends CommandService> service, Object request) {
        // Filter services answer a count or parser errors; any error fails the test.
        final CountOrParserErrors result = respond(service, request);
        assertEquals(List.of(), result.getErrors());
        return result.getCount();
    }

    /**
     * Polls up to 500 times 10 ms apart, about five seconds; the final assertion checks only the
     * index, so callers that need the abort check it themselves.
     */
    private void awaitClosed(ClientPackageInterface client) throws InterruptedException {
        // The session leaves the index before its multiplexer sends the abort, so wait for both.
        for (int i = 0; i < 500 && (pico.getComponent(ClientSessions.class).getClient(client.getSessionId()) != null
            || !received.get(client).contains(AbortNotificationMessage.INSTANCE)); i++) {
            Thread.sleep(10);
        }
        assertNull(pico.getComponent(ClientSessions.class).getClient(client.getSessionId()));
    }

    private static String property(ClientPackageInterface client, String name) {
        return client.getSessionProperties().getProperty(name);
    }

    private Map<String, List<String>> selections(ClientPackageInterface client) {
        // Groups the session's subscriptions by scope, mapping each scope to its selector strings,
        // e.g. {"s1": ["a/b"]}.
        final GetSelectorsResult result = respond(GetSelectorsService.class, new GetSelectorsRequest(client.getSessionId()));
        return result.getSelections().entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
            e -> e.getValue().stream().map(s -> s.getSelector()).collect(Collectors.toList())));
    }

    private List<SessionPropertiesEvent> events(ClientPackageInterface listener) {
        // Only service messages are kept, and each body is cast to SessionPropertiesEvent, so
        // another kind of service message body would throw here.
        return received.get(listener).stream().filter(m -> m instanceof ServiceMessage)
            .map(m -> (SessionPropertiesEvent) ((ServiceMessage) m).getBody()).collect(Collectors.toList());
    }

    @Test
    void closesSessionById() throws InterruptedException {
        final ClientPackageInterface a = connected("red");
        respond(CloseClientService.class, new CloseClientRequest(a.getSessionId()));
        // The session reports itself closed at once, while leaving the index and the abort follow
        // later.
        assertFalse(a.isConnected());
        awaitClosed(a);
        assertTrue(received.get(a).contains(AbortNotificationMessage.INSTANCE));
    }

    @Test
    void unknownSessionIdAnswersNoSuchSession() {
        // An id matching no connected session; each service fails with NO_SUCH_SESSION rather than
        // throwing.
        final SessionIdImpl unknown = new SessionIdImpl(1, 2);
        assertEquals(ErrorReason.NO_SUCH_SESSION, call(CloseClientService.class, null, new CloseClientRequest(unknown)).reason);
        assertEquals(ErrorReason.NO_SUCH_SESSION,
            call(SubscriptionControlService.class, null, new SubscriptionRequest(unknown, "t", "")).reason);
        assertEquals(ErrorReason.NO_SUCH_SESSION,
            call(GetSelectorsService.class, null, new GetSelectorsRequest(unknown)).reason);
    }

    @Test
    void changesRolesById() {
        final ClientPackageInterface a = connected("red");
        // The request takes roles to remove, then roles to add: this adds ADMIN and OPS, the next
        // call removes OPS.
        respond(ChangeAuthorisationRolesService.class,
            new ChangeAuthorisationRolesRequest(a.getSessionId(), Set.of(), Set.of("ADMIN", "OPS")));
        respond(ChangeAuthorisationRolesService.class,
            new ChangeAuthorisationRolesRequest(a.getSessionId(), Set.of("OPS"), Set.of()));
        assertEquals(Set.of("ADMIN"), a.getAssignedRoles());
        // $Roles mirrors the assigned roles.
        assertEquals("ADMIN", property(a, "$Roles"));
    }

    @Test
    void switchesConflationById() {
        final ClientPackageInterface a = connected("red");
        respond(SetClientQueueConflationService.class, new SetClientQueueConflationRequest(a.getSessionId(), true));
        assertTrue(a.isConflating());
    }

    @Test
    void setsAndRemovesPropertiesById() {
        final ClientPackageInterface a = connected("red");
        // Team changes from red, Level is new, and $Principal is left alone: getChanged maps each
        // changed name to its old value, getAdded lists new names, and the $ property appears in
        // neither.
        final SetSessionPropertiesResult set = respond(SetSessionPropertiesService.class, new SetSessionPropertiesRequest(
            a.getSessionId(), Map.of("Team", "blue", "Level", "1", "$Principal", "root"), List.of()));
        assertEquals(Map.of("Team", "red"), set.getChanged());
        assertEquals(List.of("Level"), set.getAdded());
        respond(SetSessionPropertiesService.class,
            new SetSessionPropertiesRequest(a.getSessionId(), Map.of(), List.of("Level", "$Principal")));
        assertNull(property(a, "Level"));
        // Removing $Principal has no effect either; it keeps the value the session connected with.
        assertEquals("user", property(a, "$Principal"));
    }

    @Test
    void readsNamedPropertiesById() {
        final ClientPackageInterface a = connected("red");
        final GetSessionPropertiesResult result = respond(GetSessionPropertiesService.class,
            new GetSessionPropertiesRequest(a.getSessionId(), Set.of("Team", "$Principal", "Missing")));
        // A name the session lacks is left out of the result, not mapped to null.
        assertEquals(Map.of("Team", "red", "$Principal", "user"), result.getProperties());
    }

    @Test
    void closesSessionsByFilter() throws InterruptedException {
        final ClientPackageInterface a = connected("red");
        final ClientPackageInterface b = connected("blue");
        // This session shares red with a, so the filter below closes both and leaves b.
        final ClientPackageInterface c = connected("red");
        assertEquals(2, count(CloseClientFilterService.class, "Team = 'red'"));
        awaitClosed(a);
        awaitClosed(c);
        assertTrue(b.isConnected());
    }

    @Test
    void filterThatDoesNotParseAnswersItsErrors() {
        final ClientPackageInterface a = connected("red");
        final CountOrParserErrors result = respond(CloseClientFilterService.class, "Team = red");
        // The unquoted value fails at its first letter, column 8 counting from 1; no session is
        // closed.
        assertEquals("Expected a quoted value at line 1 column 8", result.getErrors().get(0).toString());
        assertTrue(a.isConnected());
    }

    @Test
    void changesRolesByFilter() {
        final ClientPackageInterface a = connected("red");
        final ClientPackageInterface b = connected("blue");
        connected("green");
        // The filter mixes single and double quotes with and, or and not; a and b match, the green
        // session does not, and the not clause leaves out any session already holding X.
        assertEquals(2, count(ChangeAuthorisationRolesFilterService.class,
            new ChangeAuthorisationRolesFilterRequest("(Team = 'red' or Team = \"blue\") and not $Roles = 'X'",
                Set.of(), Set.of("X"))));
        assertEquals("X", property(a, "$Roles"));
        assertEquals("X", property(b, "$Roles"));
    }

    @Test
    void switchesConflationByFilter() {
        final ClientPackageInterface a = connected("red");
        final ClientPackageInterface b = connected("blue");
        assertEquals(1, count(SetClientQueueConflationFilterService.class,
            new SetClientQueueConflationFilterRequest("Team != 'red'", true)));
        // != matches only the blue session.
        assertFalse(a.isConflating());
        assertTrue(b.isConflating());
    }

    @Test
    void setsPropertiesByFilter() {
        final ClientPackageInterface a = connected("red");
        final ClientPackageInterface b = connected("blue");
        // One request both sets Level and removes Team on each matching session.
        assertEquals(1, count(SetSessionPropertiesFilterService.class,
            new SetSessionPropertiesFilterRequest("Team = 'blue'", Map.of("Level", "2"), List.of("Team"))));
        assertEquals("2", property(b, "Level"));
        assertNull(property(b, "Team"));
        assertNull(property(a, "Level"));
    }

    @Test
    void fetchesMatchingSessionsByStartTimeWithinLimit() throws InterruptedException {
        final ClientPackageInterface first = connected("red");
        // Gives the first session an earlier start time; with a limit of 1, the result keeps the
        // earliest of the two red sessions and still counts both.
        Thread.sleep(5);
        connected("red");
        connected("blue");
        final SessionFetchQueryResult result =
            respond(SessionFetchService.class, new SessionFetchQuery("Team = 'red'", Set.of("Team", "$SessionId"), 1));
        assertEquals(2, result.getTotalSelected());
        assertEquals(1, result.getSessions().size());
        // Only the requested property names come back; $SessionId is the session's client id.
        assertEquals(Map.of("Team", "red", "$SessionId", first.getClientID()),
            result.getSessions().get(0).getProperties());
        // The start time reported matches the $StartTime property parsed as a long.
        assertEquals(Long.valueOf(property(first, "$StartTime")), result.getSessions().get(0).getStartTime());
    }

    @Test
    void subscribesUnsubscribesAndListsSelectionsById() {
        final ClientPackageInterface a = connected("red");
        // Two subscriptions on one session, in different scopes s1 and s2.
        respond(SubscriptionControlService.class, new SubscriptionRequest(a.getSessionId(), "a/b", "s1"));
        respond(SubscriptionControlService.class, new SubscriptionRequest(a.getSessionId(), "regex:a/.*", "s2"));
        assertEquals(Map.of("s1", List.of("a/b"), "s2", List.of("regex:a/.*")), selections(a));
        respond(UnsubscriptionControlService.class, new SubscriptionRequest(a.getSessionId(), "a/b", "s1"));
        // Removing a scope's last selector drops the scope from the result.
        assertEquals(Map.of("s2", List.of("regex:a/.*")), selections(a));
        final Reply<Void> bad = call(SubscriptionControlService.class, null,
            new SubscriptionRequest(a.getSessionId(), "regex:(", "s1"));
        // A selector that fails to parse answers COMMUNICATION_FAILURE through fail, not an
        // exception.
        assertEquals(ErrorReason.COMMUNICATION_FAILURE, bad.reason);
    }

    @Test
    void subscribesAndUnsubscribesByFilter() {
        final ClientPackageInterface a = connected("red");
        final ClientPackageInterface b = connected("blue");
        // Both sessions match != 'x' and subscribe to t in the default scope, named by the empty
        // string; only red is then unsubscribed.
        assertEquals(2, count(SubscriptionControlFilterService.class, new SubscriptionByFilterRequest("Team != 'x'", "t", "")));
        assertEquals(1, count(UnsubscriptionControlFilterService.class, new SubscriptionByFilterRequest("Team = 'red'", "t", "")));
        assertEquals(Map.of(), selections(a));
        assertEquals(Map.of("", List.of("t")), selections(b));
    }

    @Test
    void unsubscribesFromEveryScope() {
        final ClientPackageInterface a = connected("red");
        final ClientPackageInterface b = connected("blue");
        for (ClientPackageInterface c : List.of(a, b)) {
            for (String scope : List.of("s1", "s2")) {
                respond(SubscriptionControlService.class, new SubscriptionRequest(c.getSessionId(), "t", scope));
            }
        }
        // Unsubscribes t from both s1 and s2 in one request, leaving no scope behind.
        respond(UnsubscribeAllControlService.class, new UnsubscribeAllControlRequest(a.getSessionId(), "t"));
        assertEquals(Map.of(), selections(a));
        // The filter form of the same request counts one matching session, blue.
        assertEquals(1, count(UnsubscribeAllByFilterService.class, new UnsubscribeAllByFilterRequest("Team = 'blue'", "t")));
        assertEquals(Map.of(), selections(b));
    }

    @Test
    void registersAndClearsSessionPropertiesListener() {
        final ClientPackageInterface listener = connected("ops");
        final ClientPackageInterface a = connected("red");
        // Registers the listener session under conversation 7 for the Team property.
        final Reply<Void> registered = call(SessionPropertiesListenerRegistrationService.class, listener,
            new SessionPropertiesListenerRegistrationRequest(new ConversationId(7), Set.of("Team")));
        assertNull(registered.reason);
        a.setSessionProperties(Map.of("Team", "blue"), List.of());
        // No wait is used: the event must already be in the listener's messages when
        // setSessionProperties returns.
        final SessionPropertiesEvent event = events(listener).get(0);
        assertEquals(SessionPropertiesEvent.Type.UPDATED, event.getType());
        assertEquals(a.getSessionId(), event.getSessionId());
        assertEquals(Map.of("Team", "blue"), event.getProperties());
        // Registering the same conversation again with null properties clears the listener.
        call(SessionPropertiesListenerRegistrationService.class, listener,
            new SessionPropertiesListenerRegistrationRequest(new ConversationId(7), null));
        a.setSessionProperties(Map.of("Team", "green"), List.of());
        // Still only the first event: the cleared listener saw nothing of the change to green.
        assertEquals(1, events(listener).size());
    }

    @Test
    void registersAndDeregistersSessionEventListener() {
        final ClientPackageInterface listener = connected("ops");
        // A filter of just "Team" does not parse; the errors come back as the response, an
        // ErrorReportList, not through fail.
        final Reply<Object> bad = call(SessionEventListenerRegistrationService.class, listener,
            new SessionEventListenerRegistrationRequest(new ConversationId(3), "Team", Set.of()));
        assertEquals(1, ((ErrorReportList) bad.response).getErrors().size());
        call(SessionEventListenerRegistrationService.class, listener,
            new SessionEventListenerRegistrationRequest(new ConversationId(3), "Team = 'red'", Set.of("Team")));
        connected("blue");
        final ClientPackageInterface red = connected("red");
        // Only the red session matches the filter, so the blue one opened first produces no event.
        assertEquals(List.of(SessionPropertiesEvent.Type.OPENED),
            events(listener).stream().map(SessionPropertiesEvent::getType).collect(Collectors.toList()));
        assertEquals(red.getSessionId(), events(listener).get(0).getSessionId());
        // Deregistration names the same conversation id, after which new matching sessions bring
        // no event.
        call(SessionEventListenerDeregistrationService.class, listener, new ConversationId(3));
        connected("red");
        assertEquals(1, events(listener).size());
    }

    @Test
    void callerWithoutModifySessionIsDenied() {
        final ClientPackageInterface caller = connected("ops");
        final ClientPackageInterface a = connected("red");
        // Grants any global permission set that does not contain MODIFY_SESSION, and every path
        // permission.
        AccessControl.injectAuthorisation(new Authorisation() {
            @Override
            public boolean hasGlobalAccess(AuthenticatedPrincipal p,
                ImmutableEnumSet<GlobalPermission> permissions) {
                return !permissions.contains(GlobalPermission.MODIFY_SESSION);
            }

            @Override
            public boolean hasPathAccess(AuthenticatedPrincipal p,
                ImmutableEnumSet<PathPermission> permissions,
                String path) {
                return true;
            }
        });
        // Runs the calls as the caller; closing needs MODIFY_SESSION and is denied with an
        // exception, while reading properties still succeeds.
        try (RestoreAuthentication r = CurrentPrincipal.withAuthenticatedPrincipal(caller)) {
            assertThrows(AccessDeniedException.class,
                () -> call(CloseClientService.class, caller, new CloseClientRequest(a.getSessionId())));
            assertNull(call(GetSessionPropertiesService.class, caller,
                new GetSessionPropertiesRequest(a.getSessionId(), Set.of("Team"))).reason);
        }
        finally {
            // The injected authorisation is static, so it is cleared even if an assertion fails.
            AccessControl.injectAuthorisation(null);
        }
        // The denied close left the target session open.
        assertTrue(a.isConnected());
    }

    /** Records the reply. */
    private static final class Reply<R> implements ServiceCallback<R> {
        /**
         * Each field stays null until the matching callback sets it.
         */
        private R response;
        private ErrorReason reason;
        private String text;

        @Override
        public void respond(R r) {
            response = r;
        }

        @Override
        public void fail(ErrorReason errorReason, String description) {
            reason = errorReason;
            text = description;
        }
    }
}
