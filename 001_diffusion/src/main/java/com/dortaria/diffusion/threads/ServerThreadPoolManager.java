/*
 * Owns one single-thread scheduled executor on a daemon thread named "background" and hands it out
 * as the common background pool.
 */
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

    /**
     * Created with the object; tasks run one at a time, and the daemon thread does not keep the
     * JVM alive.
     */
    private final ScheduledExecutorService background =
        Executors.newSingleThreadScheduledExecutor(DaemonThreads.named("background"));

    @Override
    public ScheduledExecutorService getBackgroundThreadPool() {
        return background;
    }
}
