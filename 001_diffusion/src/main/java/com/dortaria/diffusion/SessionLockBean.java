package com.dortaria.diffusion;

import net.jcip.annotations.Immutable;

/**
 * The allocation of a session lock, as the management interface shows it.
 */
@Immutable
public final class SessionLockBean {

    private final String sessionId;
    private final long sequence;

    /**
     * @param sessionId the session that holds the lock
     * @param sequence the lock's sequence number
     */
    public SessionLockBean(String sessionId, long sequence) {
        this.sessionId = sessionId;
        this.sequence = sequence;
    }

    /** @return the session that holds the lock */
    public String getSessionId() {
        return sessionId;
    }

    /** @return the lock's sequence number */
    public long getSequence() {
        return sequence;
    }
}
