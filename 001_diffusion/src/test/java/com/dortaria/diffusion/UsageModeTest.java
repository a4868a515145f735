/*
 * Starts real servers whose test licence makes them a usage collector or a usage provider, and
 * checks the link between them: credentials, snapshots written to the collector's usage files, and
 * retries while the collector is away. start() builds each licence from key/value settings and
 * sets it on the static TestLicenceLoader field before building the controller. It also records
 * the controller so it is shut down after the test. The other after-each hook resets that static
 * licence and the injected authorisation.
 */
package com.dortaria.diffusion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.DiffusionControllerTest.TestLicenceLoader;
import com.dortaria.diffusion.clients.impl.ClientManagerImpl;
import com.dortaria.diffusion.comms.connector.ConnectorManagerImpl;
import com.dortaria.diffusion.licence.TestLicence;
import com.dortaria.diffusion.licence.agent.LicenceLoaderImpl;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.usage.UsageType;
import com.dortaria.diffusion.usage.config.UsageProviderConfig;
import com.dortaria.diffusion.usage.provider.UsageProviderLink;
import com.dortaria.diffusion.usage.snapshot.ServerUsageSnapshot;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Servers whose licence makes them a usage collector or a usage provider. */
class UsageModeTest {

    /**
     * A fresh directory per test; each server's home is the subdirectory named after its usage
     * type, hence the USAGE_COLLECTOR paths below.
     */
    @TempDir
    Path home;

    @AfterEach
    void forgetTheServersAuthorisation() {
        // Both are static and outlive the test, so they are reset rather than left holding this
        // test's usage licence.
        AccessControl.injectAuthorisation(null);
        TestLicenceLoader.licence = new TestLicence(0);
    }

    /**
     * start() adds each server before starting it, so one whose start fails is still shut down.
     */
    private final List<DiffusionController> servers = new ArrayList<>();

    @AfterEach
    void stopTheServers() {
        servers.forEach(server -> server.shutdown("test", null));
    }

    /** @return a server of the type on the port, with the principal p, password s and the settings */
    private DiffusionController start(UsageType type, int port, String... settings) throws Exception {
        final Map<String, String> configuration = new HashMap<>(Map.of("principal", "p", "password", "s"));
        // Settings come in key, value pairs after the default credentials, which a pair may
        // override; e.g. ("collector.port", "4321", "period", "100") adds two entries.
        for (int i = 0; i < settings.length; i += 2) {
            configuration.put(settings[i], settings[i + 1]);
        }
        TestLicenceLoader.licence = new TestLicence(type, configuration, 0);
        final Properties properties = new Properties();
        // Port 0 is passed except when the collector must bind a port the provider already knows;
        // port() reads back the real one.
        properties.setProperty(ConnectorManagerImpl.PORT, Integer.toString(port));
        final DiffusionController server = StartedServer.controller(home.resolve(type.name()), properties,
            Map.of(LicenceLoaderImpl.class, TestLicenceLoader.class));
        ((ServerConfigImpl) server.getServerConfig()).setServerName(type.name());
        servers.add(server);
        server.start();
        return server;
    }

    private static String port(DiffusionController server) {
        return Integer.toString(server.getComponent(ConnectorManagerImpl.class).getPort());
    }

    private static int sessions(DiffusionController server) {
        return server.getComponent(ClientManagerImpl.class).getClientCount();
    }

    /** Waits, ten seconds at most, for the condition. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // At most 200 tries 50 ms apart, about ten seconds, then a final check.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    /** Waits until the collector's active usage file holds the text. */
    private void awaitUsage(String text) throws Exception {
        await(() -> {
            // Only the first listed file is read, and Files.list gives no order, so this expects
            // one active file; an exception from listing or from orElseThrow is not caught by
            // await.
            try (Stream<Path> files = Files.list(home.resolve("USAGE_COLLECTOR/usage/active"))) {
                return Files.readString(files.findFirst().orElseThrow()).contains(text);
            }
        });
    }

    @Test
    void aProviderConnectsToItsCollectorWithItsCredentialsAndWrongOnesAreRefused() throws Exception {
        final DiffusionController collector = start(UsageType.USAGE_COLLECTOR, 0);
        start(UsageType.USAGE_PROVIDER, 0, "collector.port", port(collector));
        await(() -> sessions(collector) == 1);
        // Two wrong credential sets: the right principal with a wrong password, and an empty
        // principal.
        for (String principal : List.of("p", "")) {
            final UsageProviderLink wrong = new UsageProviderLink(new UsageProviderConfig(
                Map.of("collector.port", port(collector), "principal", principal, "password", "wrong")));
            // The refusal fails the send future, so get throws it wrapped in ExecutionException.
            final ExecutionException refused = assertThrows(ExecutionException.class,
                () -> wrong.send(new ServerUsageSnapshot("wrong", 0, 0, 0)).get(10, TimeUnit.SECONDS));
            assertTrue(refused.getCause().getMessage().startsWith("The server answered"), refused.toString());
        }
        // Refused links leave no session; only the provider's remains.
        assertEquals(1, sessions(collector));
    }

    @Test
    void aProviderSendsItsSnapshotAtThePeriodAndTheCollectorWritesAndArchivesIt() throws Exception {
        final DiffusionController collector = start(UsageType.USAGE_COLLECTOR, 0);
        final DiffusionController provider =
            start(UsageType.USAGE_PROVIDER, 0, "collector.port", port(collector), "period", "100");
        awaitUsage("{\"serverName\":\"USAGE_PROVIDER\"");
        // A session on the provider, which a later snapshot must count.
        StandaloneWiring.connect(provider, "", m -> { });
        awaitUsage("\"sessions\":1,\"topics\":0}");
        collector.shutdown("test", null);
        try (Stream<Path> files = Files.list(home.resolve("USAGE_COLLECTOR/usage/archive"))) {
            assertTrue(Files.readString(files.findFirst().orElseThrow()).contains("\"sessions\":1,\"topics\":0}"));
        }
    }

    @Test
    void aProviderRetriesItsCollectorWhileAwayAndClosesItsLinkWhenItStops() throws Exception {
        final int port;
        // Binding port 0 on loopback finds a free port, closed at once so the collector can bind
        // it later.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        final DiffusionController provider =
            start(UsageType.USAGE_PROVIDER, 0, "collector.port", Integer.toString(port), "retry", "100");
        // Gives the provider time to try the absent collector first.
        Thread.sleep(300);
        final DiffusionController collector = start(UsageType.USAGE_COLLECTOR, port);
        awaitUsage("\"serverName\":\"USAGE_PROVIDER\"");
        await(() -> sessions(collector) == 1);
        provider.shutdown("test", null);
        // Stopping the provider closes its link, so the collector's session count returns to zero.
        await(() -> sessions(collector) == 0);
    }
}
