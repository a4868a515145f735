package com.dortaria.diffusion;

import net.jcip.annotations.ThreadSafe;

/**
 * Ties the server's life to the JVM's: a JVM shutdown stops the server, and a standalone server's
 * stop ends the JVM.
 */
@ThreadSafe
public final class ExitManager {

    private final ServerMode mode;

    /** Set when the JVM is already shutting down, in which case no exit may be asked for. */
    private volatile boolean jvmShuttingDown;

    /**
     * @param mode the server mode; only a {@link ServerMode#STANDALONE} server exits the JVM
     */
    public ExitManager(ServerMode mode) {
        this.mode = mode;
    }

    /**
     * Stops the server through the handler when the JVM shuts down.
     *
     * @param handler the server to stop
     */
    public void registerShutdownHandler(Shutdown handler) {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            jvmShuttingDown = true;
            handler.shutdown("JVM shutdown", null);
        }, "ServerShutdownHook"));
    }

    /**
     * Exits the JVM with the status if the server is standalone and the JVM is not already
     * shutting down.
     *
     * @param status the exit status
     */
    public void exitIfStandalone(ExitStatus status) {
        if (mode == ServerMode.STANDALONE && !jvmShuttingDown) {
            System.exit(status.getCode());
        }
    }
}
