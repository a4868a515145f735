package com.dortaria.diffusion.timeout;

import java.util.concurrent.TimeUnit;
import java.util.function.LongConsumer;

/** Runs actions after timeouts. */
public interface TimeoutSupervisor {
    /** Runs the action, given the time in milliseconds, after the delay. */
    Cancellable scheduleTimeout(LongConsumer action, long delay, TimeUnit unit);
}
