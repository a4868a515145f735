package com.dortaria.diffusion.threads;

import java.util.concurrent.ThreadFactory;

/** Makes the server's daemon threads. */
final class DaemonThreads {

    private DaemonThreads() {
    }

    /** @return a factory of daemon threads with the name */
    static ThreadFactory named(String name) {
        return r -> {
            final Thread thread = new Thread(r, name);
            thread.setDaemon(true);
            return thread;
        };
    }
}
