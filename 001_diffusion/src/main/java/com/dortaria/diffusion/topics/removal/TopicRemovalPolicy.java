package com.dortaria.diffusion.topics.removal;

import com.dortaria.diffusion.api.internal.topic.TopicRemovalMonitor;
import com.dortaria.diffusion.time.SystemTime;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * A removal policy: remove the topic once it has gone a time without an update.
 */
@Immutable
public final class TopicRemovalPolicy {

    private final long idleMillis;

    TopicRemovalPolicy(long idleMillis) {
        this.idleMillis = idleMillis;
    }

    /** @return a monitor of one topic under this policy */
    public Monitor createMonitor() {
        return new Monitor(idleMillis);
    }

    /**
     * Tracks a topic's updates for the policy.
     */
    @ThreadSafe
    public static final class Monitor implements TopicRemovalMonitor {
        private final long idleMillis;
        private volatile long lastUpdate = SystemTime.currentTimeMillis();

        Monitor(long idleMillis) {
            this.idleMillis = idleMillis;
        }

        @Override
        public void onUpdate() {
            lastUpdate = SystemTime.currentTimeMillis();
        }

        /** @return milliseconds until the topic is due for removal, zero or less if it is due */
        long millisUntilDue() {
            return lastUpdate + idleMillis - SystemTime.currentTimeMillis();
        }
    }
}
