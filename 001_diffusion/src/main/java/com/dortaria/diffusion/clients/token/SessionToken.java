package com.dortaria.diffusion.clients.token;

import java.util.Arrays;

import net.jcip.annotations.Immutable;

/** The secret that lets a client reconnect to its session. */
@Immutable
public final class SessionToken {
    private final byte[] bytes;

    /** Constructor. */
    public SessionToken(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    /** @return a copy of the token's bytes */
    public byte[] toBytes() {
        return bytes.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SessionToken && Arrays.equals(bytes, ((SessionToken) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
