package com.dortaria.diffusion.server.start;

import com.dortaria.diffusion.DiffusionController;
import com.dortaria.diffusion.ExitManager;
import com.dortaria.diffusion.ExitStatus;
import com.dortaria.diffusion.ServerMode;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.exceptions.CheckedDiffusionException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.nio.file.Path;
import java.util.Map;

/**
 * Starts a standalone server and runs until it stops. The server's home is the directory that
 * the system property {@code diffusion.home} names, else the working directory; the system
 * properties are its configuration properties.
 */
public final class ServerMain {

    private static final I18nLogger LOG = I18nLogger.getLogger(ServerMain.class);

    private ServerMain() {
    }

    /**
     * @param args not used
     * @throws InterruptedException if interrupted while the server runs
     */
    public static void main(String[] args) throws InterruptedException {
        final ExitManager exitManager = new ExitManager(ServerMode.STANDALONE);
        final DiffusionController controller;
        try {
            controller = new DiffusionController(
                new BootstrapConfig(Path.of(System.getProperty("diffusion.home", ".")), System.getProperties()),
                ServerMode.STANDALONE,
                exitManager,
                Map.of());
            controller.start();
        }
        catch (CheckedDiffusionException | RuntimeException e) {
            LOG.error("DIFFUSION_START_FAILED", e.getMessage(), e);
            exitManager.exitIfStandalone(ExitStatus.START_FAILURE);
            return;
        }
        synchronized (controller) {
            while (!controller.isStopped()) {
                controller.wait();
            }
        }
    }
}
