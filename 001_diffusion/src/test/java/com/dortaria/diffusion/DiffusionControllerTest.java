/*
 * Builds controllers in a temporary home and checks their lifecycle: the order of states a
 * listener sees, the licence checks that refuse a start, and a shutdown that arrives mid-start.
 * TestLicenceLoader, also used by other tests, replaces the licence loader through the override
 * map so a server starts without a licence file; tests that pass an empty map get the real loader,
 * which looks for etc/licence.lic under the home.
 */
package com.dortaria.diffusion;

import static com.dortaria.diffusion.api.server.EmbeddedDiffusion.State.STARTED;
import static com.dortaria.diffusion.api.server.EmbeddedDiffusion.State.STARTING;
import static com.dortaria.diffusion.api.server.EmbeddedDiffusion.State.STOPPED;
import static com.dortaria.diffusion.api.server.EmbeddedDiffusion.State.STOPPING;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.api.server.EmbeddedDiffusion.State;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.licence.DiffusionLicenceException;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.licence.TestLicence;
import com.dortaria.diffusion.licence.agent.LicenceLoaderImpl;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.server.start.FatalStartException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starting and stopping the server, behind the licence check. */
class DiffusionControllerTest {

    @TempDir
    Path home;

    /** Hands on the licence {@link #licence}, which a test sets before it starts a server and then sets back. */
    public static final class TestLicenceLoader extends LicenceLoaderImpl {
        /** The licence of the server started next, in place of the licence file's. */
        public static volatile LicenceQuery licence = new TestLicence(0);

        /** @param config the bootstrap configuration */
        public TestLicenceLoader(BootstrapConfig config) {
            // The bootstrap configuration goes to LicenceLoaderImpl unchanged; only getLicence
            // differs.
            super(config);
        }

        @Override
        public LicenceQuery getLicence() {
            // Reads the volatile field on each call, so a licence set on the test thread just
            // before start is seen by whichever thread loads it.
            return licence;
        }
    }

    @AfterEach
    void forgetTheServersAuthorisation() {
        // AccessControl's authorisation is static; clearing it after each test keeps one server's
        // authorisation from reaching the next.
        AccessControl.injectAuthorisation(null);
    }

    /**
     * Each controller gets empty properties and this test's home; overrides swap component classes
     * keyed by the class they replace.
     */
    private DiffusionController controller(Map<Class<?>, Class<?>> overrides) throws Exception {
        return StartedServer.controller(home, new Properties(), overrides);
    }

    @Test
    void startsAndStops() throws Exception {
        final DiffusionController controller = controller(Map.of(LicenceLoaderImpl.class, TestLicenceLoader.class));
        final List<State> states = new CopyOnWriteArrayList<>();
        // Added before start so it sees all four states; a CopyOnWriteArrayList allows states to
        // be added from any thread.
        controller.addLifecycleListener(states::add);

        controller.start();
        assertTrue(controller.isStarted());
        controller.shutdown("test", null);

        assertTrue(controller.isStopped());
        assertEquals(List.of(STARTING, STARTED, STOPPING, STOPPED), states);
    }

    @Test
    void refusesToStartWithoutALicence() throws Exception {
        // Empty overrides keep the real loader, and the fresh home has no licence file, so start
        // fails with LICENCE_NOT_FOUND naming home/etc/licence.lic.
        final DiffusionController controller = controller(Map.of());

        final DiffusionLicenceException e = assertThrows(DiffusionLicenceException.class, controller::start);

        assertEquals(
            I18nUtils.formatMessage("LICENCE_NOT_FOUND", home.resolve("etc").resolve("licence.lic")).getText(),
            e.getMessage());
        assertFalse(controller.isStarted());
    }

    @Test
    void refusesALicenceWithoutTheTrustedCertificate() throws Exception {
        Files.createDirectories(home.resolve("etc"));
        // Writes a licence file with no certificate, which the real loader refuses with
        // LICENCE_NO_TRUSTED_CERTIFICATE.
        Files.writeString(home.resolve("etc").resolve("licence.lic"), "expires=2999-01-01T00:00:00Z\ntopic.limit=0\n");

        final DiffusionLicenceException e =
            assertThrows(DiffusionLicenceException.class, controller(Map.of())::start);

        assertEquals(I18nUtils.formatMessage("LICENCE_NO_TRUSTED_CERTIFICATE").getText(), e.getMessage());
    }

    @Test
    void aShutdownWhileStartingFailsTheStart() throws Exception {
        final DiffusionController controller = controller(Map.of(LicenceLoaderImpl.class, TestLicenceLoader.class));
        // Shuts down from the listener while STARTING is reported, so start() must throw
        // FatalStartException and leave the controller stopped rather than started.
        controller.addLifecycleListener(state -> {
            if (state == STARTING) {
                controller.shutdown("test", null);
            }
        });

        assertThrows(FatalStartException.class, controller::start);
        assertTrue(controller.isStopped());
    }
}
