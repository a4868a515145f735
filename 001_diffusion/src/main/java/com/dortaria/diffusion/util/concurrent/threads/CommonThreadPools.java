package com.dortaria.diffusion.util.concurrent.threads;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Thread pools shared by the server's components.
 */
public interface CommonThreadPools {

    /** @return the pool for background tasks */
    ScheduledExecutorService getBackgroundThreadPool();
}
