/*
 * Builds a thread-safe buffer pool sized from system properties and, when allocation tracing is
 * on, keeps a stack trace for each buffer it provides so that buffers still held at disposal can
 * be logged. provide records the trace after the superclass hands out a buffer, release removes it
 * before the buffer goes back, and dispose logs every remaining trace before destroying the pool.
 */
package com.dortaria.diffusion.utils.bytebuffer;

import com.dortaria.diffusion.utils.ConfigurationUtils;
import com.dortaria.repackaged.picocontainer.Disposable;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server implementation of ByteBufferPool.
 */
@ThreadSafe
public final class ServerByteBufferPoolImpl extends ThreadSafeBufferPool implements Disposable {

    /**
     * When a property is unset, the defaults are 4, 32 and 128.
     */
    private static final int PER_THREAD_INITIAL =
        ConfigurationUtils.getIntegerSystemProperty("diffusion.buffers.thread.initial", 4);
    private static final int PER_THREAD_MAXIMUM =
        ConfigurationUtils.getIntegerSystemProperty("diffusion.buffers.thread.maximum", 32);
    private static final int SHARED_MAXIMUM =
        ConfigurationUtils.getIntegerSystemProperty("diffusion.buffers.shared.maximum", 128);

    /**
     * Read once at class load, so tracing cannot be switched on or off while a pool is in use.
     */
    private static final boolean ALLOCATION_TRACING =
            ConfigurationUtils.getBooleanSystemProperty("diffusion.buffers.server.allocation_tracing");

    /** Minimum allocatable buffer size in bytes. */
    private static final int MINIMUM_BUFFER_SIZE = ConfigurationUtils.getIntegerSystemProperty(
        "diffusion.buffers.minimum_size", 1024);

    /**
     * Constructor.
     */
    public ServerByteBufferPoolImpl() {
        super(PER_THREAD_INITIAL, PER_THREAD_MAXIMUM, SHARED_MAXIMUM, MINIMUM_BUFFER_SIZE, "ServerBufferPool");
    }

    @Override
    public void dispose() {
        if (ALLOCATION_TRACING) {
            // Iterating a synchronized map's values requires holding the map's lock, or a
            // concurrent provide or release could break the loop.
            synchronized(stacks) {
                for (Throwable e : stacks.values()) {
                    LOG.warn("Unreleased allocation", e);
                }
            }
        }
        destroy();
    }

    private static final Logger LOG = LoggerFactory.getLogger(ServerByteBufferPoolImpl.class);

    /**
     * An identity map keys on the buffer object itself, because ByteBuffer equality and hash codes
     * depend on the remaining content, which changes as the buffer is used; the map is null when
     * tracing is off, and each use checks the flag first.
     */
    private final Map<ByteBuffer, Throwable> stacks = ALLOCATION_TRACING ?
        Collections.synchronizedMap(new IdentityHashMap<ByteBuffer, Throwable>()) : null;

    @Override
    public ByteBuffer provide(int capacity) {
        ByteBuffer buff = super.provide(capacity);
        if (ALLOCATION_TRACING) {
            // The Throwable is never thrown; it only captures the caller's stack for the
            // unreleased-allocation warning.
            stacks.put(buff, new Throwable().fillInStackTrace());
        }
        return buff;
    }

    @Override
    public void release(ByteBuffer buffer) {
        if (ALLOCATION_TRACING && stacks.remove(buffer) == null) {
            // Only unknown direct buffers are reported
            if (buffer.isDirect()) {
                LOG.warn("Could not find allocation for {}", buffer);
            }
        }
        // The buffer goes back to the superclass even when no trace for it was found.
        super.release(buffer);
    }
}
