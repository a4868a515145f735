package com.dortaria.diffusion.session.impl;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/** A session id written as two hexadecimal numbers, server instance and value: {@code 1f-2a}. */
@Immutable
public final class SessionIdImpl implements InternalSessionId, Serializable {
    private final long serverInstance;
    private final long value;

    /** Constructor. */
    public SessionIdImpl(long serverInstance, long value) {
        this.serverInstance = serverInstance;
        this.value = value;
    }

    /**
     * @return the id the string writes
     * @throws IllegalArgumentException if the string is not a session id
     */
    public static InternalSessionId parseString(String string) {
        try {
            final int dash = string.indexOf('-');
            return new SessionIdImpl(
                Long.parseUnsignedLong(string.substring(0, dash), 16),
                Long.parseUnsignedLong(string.substring(dash + 1), 16));
        }
        catch (RuntimeException e) {
            throw new IllegalArgumentException("Invalid session id: " + string, e);
        }
    }

    @Override
    public long getServerInstance() {
        return serverInstance;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SessionIdImpl && ((SessionIdImpl) o).serverInstance == serverInstance
            && ((SessionIdImpl) o).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(serverInstance) * 31 + Long.hashCode(value);
    }

    @Override
    public String toString() {
        return Long.toHexString(serverInstance) + '-' + Long.toHexString(value);
    }
}
