package com.dortaria.diffusion.usage.manager;

import com.dortaria.repackaged.picocontainer.Startable;

import net.jcip.annotations.ThreadSafe;

/**
 * Starts and stops a usage manager with the server; the container does not start what its provider adapter
 * makes.
 */
@ThreadSafe
public final class UsageManagerStarter implements Startable {

    private final Startable theManager;

    /** @param manager the collector or provider manager */
    public UsageManagerStarter(Startable manager) {
        theManager = manager;
    }

    @Override
    public void start() {
        theManager.start();
    }

    @Override
    public void stop() {
        theManager.stop();
    }
}
