/*
 * Tests sessions and security stores on a started server. The scripts cover session event
 * listeners, default roles, grants and removals that subscribe and unsubscribe existing
 * subscribers, and conflation while a session is paused. A further test copies the shipped store
 * files, changes them through the services, and checks the changes across restarts. Topic messages
 * go to the inherited received list. The listener test uses heard instead, so its service messages
 * stay apart.
 */
package com.dortaria.diffusion;

import static com.dortaria.diffusion.StandaloneWiring.string;
import static com.dortaria.diffusion.StandaloneWiring.take;
import static com.dortaria.diffusion.command.services.definition.CommonServices.SESSION_EVENT_LISTENER_REGISTRATION;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.impl.ClientPackageInterface;
import com.dortaria.diffusion.clients.impl.ClientServicesImpl;
import com.dortaria.diffusion.command.commands.control.client.*;
import com.dortaria.diffusion.constraints.Unconstrained;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.datatype.internal.CborDataType;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.ServiceMessage;
import com.dortaria.diffusion.messagechannel.MessageChannelImpl;
import com.dortaria.diffusion.security.SecurityServicesImpl;
import com.dortaria.diffusion.server.security.persistence.store.security.SecurityStore;
import com.dortaria.diffusion.topics.update.conditional.ConditionalUpdater;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/** Sessions and security stores of a started server. */
class SessionSecurityTest extends StartedServer {
    /**
     * Collects the listener session's messages. A copy-on-write list lets the test thread scan and
     * remove from it while the server appends.
     */
    private final List<Message> heard = new CopyOnWriteArrayList<>();

    private String security(String script) {
        // Returns the script's errors as a string, "[]" when there are none. Unlike
        // StandaloneWiring.security, it asserts nothing, so callers check the result or ignore it.
        return server.getComponent(SecurityServicesImpl.class)
            .updateSecurityStore(null, new SecurityCommandScript(script)).join().getErrors().toString();
    }

    private ClientPackageInterface connect(String roles) {
        return StandaloneWiring.connect(server, roles, received::add);
    }

    private void subscribe(ClientPackageInterface client) throws Exception {
        // Subscribes the session to every path under t/.
        server.getComponent(ClientServicesImpl.class)
            .subscribe(new SubscriptionRequest(client.getSessionId(), "regex:t/.*", "")).get();
    }

    private void topic(String path, String value) throws Exception {
        add(path, TopicType.STRING, value, Map.of());
    }

    private void set(String path, String value) throws Exception {
        server.getComponent(ConditionalUpdater.class).set(path, CborDataType.STRING, string(value),
            Unconstrained.get()).toCompletableFuture().get();
    }

    @Test
    void listenerWithNoPropertyNamesHearsEveryPropertyAndBreaksNothing() throws Exception {
        // The listener's session needs VIEW_SESSION and REGISTER_HANDLER.
        security("global operator VIEW_SESSION REGISTER_HANDLER");
        ((MessageChannelImpl) StandaloneWiring.connect(server, "operator", heard::add).getMessageChannel())
            .receive(new ServiceMessage(SESSION_EVENT_LISTENER_REGISTRATION.getId(), new ConversationId(5),
                new SessionEventListenerRegistrationRequest(new ConversationId(7), null, null)));
        // Waits up to about 5 s for the registration's reply, which carries a conversation id, and
        // removes it. The events that follow have no conversation id, so heard then holds only
        // events.
        for (int i = 0; i < 500 && !heard.removeIf(m -> ((ServiceMessage) m).getConversationId() != null); i++) {
            Thread.sleep(10);
        }
        final ClientPackageInterface other = connect("");
        // Sets Level to 2, which the listener should hear as an UPDATED event.
        other.setSessionProperties(Map.of("Level", "2"), List.of());

        // With no property names given, each event carries every property. The OPENED event shows
        // no Level yet. Both events carry $ClientIP, which connect sets to client-host.
        assertEquals(List.of("OPENED null client-host", "UPDATED 2 client-host"), heard.stream()
            .map(m -> (SessionPropertiesEvent) ((ServiceMessage) m).getBody())
            .filter(e -> e.getSessionId().equals(other.getSessionId()))
            .map(e -> e.getType() + " " + e.getProperties().get("Level") + " " + e.getProperties().get("$ClientIP"))
            .toList());
    }

    @Test
    void sessionsWithNoRolesTakeTheDefaultRolesOfNamedOrAnonymousSessions() {
        security("named-roles reader\nanonymous-roles guest");
        final ClientPackageInterface client = connect("");
        // The session is opened with $Principal "user", a named principal, so it takes the named
        // default role.
        assertEquals("reader", client.getSessionProperties().getProperty("$Roles"));
        // An empty principal reauthenticates anonymously, so the roles become the anonymous
        // default.
        assertTrue(client.reauthenticate("", null, Map.of()).join());
        assertEquals(Set.of("guest"), client.getAssignedRoles());
    }

    @Test
    void grantSubscribesASubscriberAndRemovalUnsubscribesIt() throws Exception {
        topic("t/a", "one");
        subscribe(connect("reader"));
        // The grant comes after the subscription, yet subscribes the existing subscriber at once.
        assertEquals("[]", security("path reader t READ_TOPIC"));
        assertEquals(List.of("SUBSCRIPTION t/a one"), take(received));
        assertEquals("[]", security("remove-path reader t"));
        assertEquals(List.of("UNSUBSCRIPTION t/a"), take(received));
    }

    @Test
    void pausedConflatingSessionReceivesOnlyTheLatestValueOfATopic() throws Exception {
        security("path reader t READ_TOPIC");
        topic("t/a", "one");
        topic("t/b", "b");
        final ClientPackageInterface client = connect("reader");
        client.setConflation(true);
        subscribe(client);
        // Discards the initial SUBSCRIPTION messages, so only the paused updates are asserted.
        take(received);

        // While paused, the three sets queue. With conflation, t/a keeps only its latest value
        // "three".
        client.pause();
        set("t/a", "two");
        set("t/b", "B");
        set("t/a", "three");
        client.unpause();
        // One VALUE per topic, with t/a first.
        assertEquals(List.of("VALUE t/a three", "VALUE t/b B"), take(received));
    }

    @Test
    void shippedStoresAndAnUpdateThroughTheServicesSurviveARestart() throws Exception {
        Files.createDirectories(home.resolve("etc"));
        for (String store : List.of("Security.store", "SystemAuthentication.store")) {
            // Copies the store files shipped in ../etc into the server's home. The restart that
            // follows makes the server load them.
            Files.copy(Path.of("..", "etc", store), home.resolve("etc").resolve(store));
        }
        stop();
        start();
        // Runs as the server through the test's own security, so errors are not asserted.
        security("global ADMINISTRATOR VIEW_SERVER");
        server.getComponent(SecurityServicesImpl.class).updateSystemAuthenticationStore(null,
            new SecurityCommandScript("password admin new")).join();
        stop();
        // The second restart proves that both updates were written to the stores, not just held in
        // memory.
        start();

        final ClientPackageInterface client = connect("");
        assertTrue(client.reauthenticate("", null, Map.of()).join());
        // With the shipped stores, an anonymous session gets role CLIENT.
        assertEquals(Set.of("CLIENT"), client.getAssignedRoles());
        assertTrue(client.reauthenticate("admin", () -> "new", Map.of()).join());
        assertEquals(Set.of("ADMINISTRATOR"), client.getAssignedRoles());
        // After the restart, ADMINISTRATOR's global permissions are exactly VIEW_SERVER.
        assertTrue(server.getComponent(SecurityStore.class).getModel().getGlobalAssignments().get("ADMINISTRATOR")
            .equals(Set.of(GlobalPermission.VIEW_SERVER)));
    }
}
