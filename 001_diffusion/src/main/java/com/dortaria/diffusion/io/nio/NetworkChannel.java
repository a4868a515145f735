package com.dortaria.diffusion.io.nio;

/** A network connection. */
public interface NetworkChannel {
    /** Closes the inbound side on behalf of its owner without blocking, then runs {@code onClosed}. */
    void nonBlockingCloseInbound(Object owner, Runnable onClosed);
}
