/*
 * Sends usage snapshots to a collector on a timer that reschedules itself. start queues the first
 * send at once. Each send takes a fresh snapshot from the supplier and hands it to the link. When
 * the link's future completes, the next send is scheduled after the period on success or after the
 * retry delay on failure. theTask is the state shared under this object's lock: stop nulls it and
 * next reschedules only while it is set, so a send in flight when stop runs ends the chain.
 */
package com.dortaria.diffusion.usage.manager;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.usage.config.UsageProviderConfig;
import com.dortaria.diffusion.usage.provider.UsageProviderLink;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.function.Supplier;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Sends the provider's usage snapshot through the link when it starts and then at the configured period; a send
 * that fails is tried again, with a new snapshot, after the configured retry period.
 */
@ThreadSafe
final class UsageProviderManagerImpl implements UsageProviderManager {
    private static final I18nLogger LOG = I18nLogger.getLogger(UsageProviderManagerImpl.class);
    private final UsageProviderConfig theConfig;
    private final UsageProviderLink theLink;
    private final Supplier<UsageSnapshot> theSnapshots;
    private final ScheduledExecutorService theExecutor;
    @GuardedBy("this")
    private ScheduledFuture<?> theTask;

    UsageProviderManagerImpl(UsageProviderConfig config, UsageProviderLink link, Supplier<UsageSnapshot> snapshots,
        ScheduledExecutorService executor) {
        theConfig = config;
        theLink = link;
        theSnapshots = snapshots;
        theExecutor = executor;
    }

    @Override
    public synchronized void start() {
        theTask = theExecutor.schedule(this::send, 0, MILLISECONDS);
    }

    @Override
    public synchronized void stop() {
        if (theTask != null) {
            // False lets a send that is already running finish, and its completion then finds the
            // task null and schedules nothing.
            theTask.cancel(false);
            theTask = null;
        }
    }

    private void send() {
        theLink.send(theSnapshots.get()).whenComplete((done, failure) -> {
            if (failure != null) {
                LOG.warn("USAGE_PROVIDER_SEND_FAILED", theConfig.getHost(), theConfig.getPort(), failure.toString(),
                    theConfig.getRetry());
            }
            // Both delays are in milliseconds: with a period of 60000 and a retry of 5000, a
            // success sends again after a minute and a failure after five seconds.
            next(failure == null ? theConfig.getPeriod() : theConfig.getRetry());
        });
    }

    private synchronized void next(long delay) {
        if (theTask != null) {
            theTask = theExecutor.schedule(this::send, delay, MILLISECONDS);
        }
    }
}
