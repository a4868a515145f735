/*
 * Schedules timeout actions on one daemon thread named "timeouts". Each action is passed the
 * system time in milliseconds at the moment it fires.
 */
package com.dortaria.diffusion.threads;

import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.timeout.Cancellable;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.LongConsumer;

import net.jcip.annotations.ThreadSafe;

/** Runs timeouts on one daemon thread. */
@ThreadSafe
public final class ThreadTimeoutSupervisor implements TimeoutSupervisor {
    private final ScheduledExecutorService executor =
        Executors.newSingleThreadScheduledExecutor(DaemonThreads.named("timeouts"));

    @Override
    public Cancellable scheduleTimeout(LongConsumer action, long delay, TimeUnit unit) {
        final ScheduledFuture<?> future =
            executor.schedule(() -> action.accept(SystemTime.currentTimeMillis()), delay, unit);
        // cancel(false) stops an action that has not started but never interrupts one already
        // running. Cancelling after the action has run has no effect.
        return () -> future.cancel(false);
    }
}
