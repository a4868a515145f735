/*
 * Tests sessions made by the started server's ClientFactory. Requests are injected as service
 * messages, and replies are read from the inherited received list. Helpers load system
 * authentication scripts, asserting that they raise no errors. The tests cover ping, an unknown
 * service, reauthentication with trusted and untrusted properties, refusal, a metric registered
 * between two requests, and the service routing of a replicated server. Each session opens with
 * principal "user", Team "red" and no roles.
 */
package com.dortaria.diffusion;

import static com.dortaria.diffusion.command.services.definition.CommonServices.ADD_TOPIC;
import static com.dortaria.diffusion.command.services.definition.CommonServices.GET_SERVER_METRICS;
import static com.dortaria.diffusion.command.services.definition.CommonServices.LIST_TOPIC_VIEWS;
import static com.dortaria.diffusion.command.services.definition.CommonServices.SYSTEM_PING;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.api.internal.config.ReplicationConfigImpl;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.clients.impl.ClientPackageInterface;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.ping.PingRequest;
import com.dortaria.diffusion.command.commands.ping.PingResponse;
import com.dortaria.diffusion.command.server.v4.ServiceImplementations;
import com.dortaria.diffusion.licence.agent.LicenceLoaderImpl;
import com.dortaria.diffusion.replication.ReplicatedServerTest;
import com.dortaria.diffusion.security.SecurityServicesImpl;
import com.dortaria.diffusion.server.security.persistence.store.systemauthentication.SystemAuthenticationStore;
import com.dortaria.diffusion.statistics.DiffusionMetricRegistry;
import com.dortaria.diffusion.statistics.DiffusionMetricRegistry.RegistrationOptions;
import com.dortaria.diffusion.statistics.MeasuredEntityName;
import com.dortaria.diffusion.statistics.ServerMetrics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Sessions that the started server's ClientFactory makes: their service requests and reauthentication. */
class SessionServiceMessagesTest extends StartedServer {

    private ClientPackageInterface connect() {
        return StandaloneWiring.connect(server, "", received::add);
    }

    private Object reply(ClientPackageInterface client, int serviceId, Object request) throws InterruptedException {
        return StandaloneWiring.reply(client, received, serviceId, request);
    }

    /**
     * Applies the script to the current model and installs the result. An error in the script
     * fails the test before the model is used.
     */
    private void systemAuthentication(String script) {
        final SystemAuthenticationStore store = server.getComponent(SystemAuthenticationStore.class);
        final List<ErrorReport> errors = new ArrayList<>();
        store.setModel(store.getModel().apply(script, errors));
        assertEquals(List.of(), errors);
    }

    @Test
    void pingIsAnsweredOnTheSessionsChannel() throws Exception {
        // The reply is the very PING_RESPONSE instance.
        assertSame(PingResponse.PING_RESPONSE, reply(connect(), SYSTEM_PING.getId(), PingRequest.PING_REQUEST));
    }

    @Test
    void unknownServiceIsAnsweredWithAnError() throws Exception {
        final ClientPackageInterface client = connect();
        // Service 99 has no implementation here, so the reply fails with COMMUNICATION_FAILURE.
        // The next assertion shows that the session stays connected.
        assertEquals(ErrorReason.COMMUNICATION_FAILURE,
            ((ErrorReasonException) reply(client, 99, "?")).getErrorReason());
        assertTrue(client.isConnected());
    }

    @Test
    void knownPrincipalWithItsPasswordIsAcceptedWithTrustedProperties() {
        // Only Team is trusted, and only with the values red or blue.
        systemAuthentication("principal admin ADMINISTRATOR\npassword admin secret\ntrust Team values red blue");
        final ClientPackageInterface client = connect();

        // Team blue is a trusted value and is kept. Level is untrusted and dropped. The supplied
        // $Roles does not override the principal's role.
        assertTrue(client.reauthenticate("admin", () -> "secret",
            Map.of("Team", "blue", "Level", "9", "$Roles", "ROOT")).join());

        assertEquals("admin", client.getPrincipal());
        assertEquals(Set.of("ADMINISTRATOR"), client.getAssignedRoles());
        assertEquals("blue", client.getSessionProperties().getProperty("Team"));
        assertNull(client.getSessionProperties().getProperty("Level"));
    }

    @Test
    void wrongPasswordAndDeniedAnonymousSessionAreRefused() {
        systemAuthentication("principal admin ADMINISTRATOR\npassword admin secret\nanonymous DENY");
        final ClientPackageInterface client = connect();

        // A wrong password and an anonymous login under DENY are both refused. The principal stays
        // the one the session opened with.
        assertFalse(client.reauthenticate("admin", () -> "guess", Map.of()).join());
        assertFalse(client.reauthenticate("", null, Map.of()).join());
        assertEquals("user", client.getPrincipal());
    }

    /** @return a session whose role "operator" holds VIEW_SERVER */
    private ClientPackageInterface operator() {
        // Grants VIEW_SERVER before opening the session that takes the role.
        StandaloneWiring.security(server.getComponent(SecurityServicesImpl.class), "global operator VIEW_SERVER");
        return StandaloneWiring.connect(server, "operator", received::add);
    }

    @Test
    void serverMetricRegisteredAfterARequestIsServedToTheNext() throws Exception {
        final ClientPackageInterface operator = operator();
        // A first request before the new metric exists.
        reply(operator, GET_SERVER_METRICS.getId(), null);
        // Registers metric probe, always 7, on the unlabelled server entity.
        server.getComponent(DiffusionMetricRegistry.class).register(new MeasuredEntityName("server", Map.of()),
            Map.of("probe", () -> 7), RegistrationOptions.DEFAULT);
        final ServerMetrics metrics = (ServerMetrics) reply(operator, GET_SERVER_METRICS.getId(), null);
        // The second reply lists probe, so metrics registered after an earlier request are still
        // served.
        assertTrue(metrics.getEntities().toString().contains("probe"), metrics.getEntities().toString());
    }

    @Test
    void replicatedServerBuildsTheRouting() throws Exception {
        final Properties properties = new Properties();
        // Enables replication for sessions and topics with an empty member list.
        List.of(ReplicationConfigImpl.ENABLED, ReplicationConfigImpl.SESSIONS, ReplicationConfigImpl.TOPICS)
            .forEach(key -> properties.setProperty(key, "true"));
        properties.setProperty(ReplicationConfigImpl.MEMBERS, "");
        // A second server on the same home. Its licence loader is replaced by the replication
        // test's loader.
        final DiffusionController replicated =
            controller(home, properties, Map.of(LicenceLoaderImpl.class, ReplicatedServerTest.Loader.class));
        replicated.start();
        try {
            // Both services must have implementations wired on a replicated server.
            assertNotNull(replicated.getComponent(ServiceImplementations.class).get(LIST_TOPIC_VIEWS.getId()));
            assertNotNull(replicated.getComponent(ServiceImplementations.class).get(ADD_TOPIC.getId()));
        }
        finally {
            // Shuts down in finally, so a failed assertion still stops the second server.
            replicated.shutdown("test", null);
        }
    }
}
