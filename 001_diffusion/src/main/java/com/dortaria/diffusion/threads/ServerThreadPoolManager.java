package com.dortaria.diffusion.threads;

import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.ThreadSafe;

/**
 * The server's shared thread pools.
 */
@ThreadSafe
public final class ServerThreadPoolManager implements CommonThreadPools {

    private final ScheduledExecutorService background = Executors.newSingleThreadScheduledExecutor(r -> {
        final Thread t = new Thread(r, "background");
        t.setDaemon(true);
        return t;
    });

    @Override
    public ScheduledExecutorService getBackgroundThreadPool() {
        return background;
    }
}
