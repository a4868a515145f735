package com.dortaria.diffusion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.clients.impl.ClientFactory;
import com.dortaria.diffusion.command.server.v4.ServiceImplementations;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.licence.TestLicence;
import com.dortaria.diffusion.licence.agent.LicenceLoaderImpl;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.usage.UsageType;
import com.dortaria.diffusion.usage.manager.UsageCollectorManager;
import com.dortaria.diffusion.usage.snapshot.CollectedUsageSnapshot;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Servers whose licence makes them a usage collector or a usage provider. */
class UsageModeTest {

    @TempDir
    Path home;

    /** Hands on a test licence of a usage collector. */
    public static class CollectorLicenceLoader extends LicenceLoaderImpl {
        /** @param config the bootstrap configuration */
        public CollectorLicenceLoader(BootstrapConfig config) {
            super(config);
        }

        UsageType usageType() {
            return UsageType.USAGE_COLLECTOR;
        }

        @Override
        public LicenceQuery getLicence() {
            return new TestLicence(usageType(), 0);
        }
    }

    /** Hands on a test licence of a usage provider. */
    public static final class ProviderLicenceLoader extends CollectorLicenceLoader {
        /** @param config the bootstrap configuration */
        public ProviderLicenceLoader(BootstrapConfig config) {
            super(config);
        }

        @Override
        UsageType usageType() {
            return UsageType.USAGE_PROVIDER;
        }
    }

    public record Snapshot(int sessions) implements UsageSnapshot {
    }

    @AfterEach
    void forgetTheServersAuthorisation() {
        AccessControl.injectAuthorisation(null);
    }

    @Test
    void aCollectorServesSessionsAndWritesTheSnapshotsItCollectsToAUsageFile() throws Exception {
        final DiffusionController server = StandaloneWiring.start(home, CollectorLicenceLoader.class);
        assertNotNull(server.getComponent(ClientFactory.class));
        assertNotNull(server.getComponent(ServiceImplementations.class));

        server.getComponent(UsageCollectorManager.class).collect(new CollectedUsageSnapshot(new Snapshot(3))).join();
        server.shutdown("test", null);

        try (Stream<Path> files = Files.list(home.resolve("usage").resolve("archive"))) {
            final List<Path> archived = files.toList();
            assertEquals(1, archived.size());
            assertTrue(Files.readString(archived.get(0)).contains("{\"sessions\":3}"));
        }
    }

    @Test
    void aProviderStartsAndStops() throws Exception {
        final DiffusionController server = StandaloneWiring.start(home, ProviderLicenceLoader.class);
        assertTrue(server.isStarted());
        server.shutdown("test", null);
        assertTrue(server.isStopped());
    }
}
