package com.dortaria.diffusion.utils.bytebuffer;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import net.jcip.annotations.ThreadSafe;

/**
 * A pool of direct byte buffers. Each thread keeps up to a maximum of released buffers for itself
 * (and starts with some); buffers beyond that go to a shared pool of bounded size, and buffers
 * beyond that are left to the garbage collector. Heap buffers are never pooled.
 */
@ThreadSafe
public class ThreadSafeBufferPool {

    private final int thePerThreadInitial;
    private final int thePerThreadMaximum;
    private final int theSharedMaximum;
    private final int theMinimumBufferSize;
    private final String theName;
    private final ThreadLocal<ArrayDeque<ByteBuffer>> theThreadPools;
    private final ConcurrentLinkedQueue<ByteBuffer> theSharedPool = new ConcurrentLinkedQueue<>();
    private final AtomicInteger theSharedCount = new AtomicInteger();
    private volatile boolean isDestroyed;

    /**
     * Constructor.
     *
     * @param perThreadInitial the number of buffers each thread's pool starts with
     * @param perThreadMaximum the most buffers a thread's pool keeps
     * @param sharedMaximum the most buffers the shared pool keeps
     * @param minimumBufferSize the smallest capacity of a buffer the pool allocates
     * @param name the pool's name
     */
    public ThreadSafeBufferPool(
        int perThreadInitial, int perThreadMaximum, int sharedMaximum, int minimumBufferSize, String name) {
        thePerThreadInitial = perThreadInitial;
        thePerThreadMaximum = perThreadMaximum;
        theSharedMaximum = sharedMaximum;
        theMinimumBufferSize = minimumBufferSize;
        theName = name;
        theThreadPools = ThreadLocal.withInitial(this::newThreadPool);
    }

    private ArrayDeque<ByteBuffer> newThreadPool() {
        final ArrayDeque<ByteBuffer> pool = new ArrayDeque<>(thePerThreadMaximum);
        for (int i = 0; i < thePerThreadInitial; i++) {
            pool.add(ByteBuffer.allocateDirect(theMinimumBufferSize));
        }
        return pool;
    }

    /**
     * @param capacity the capacity needed
     * @return a cleared direct buffer of at least the capacity, from the calling thread's pool,
     *         else the shared pool, else newly allocated
     */
    public ByteBuffer provide(int capacity) {
        ByteBuffer buffer = take(theThreadPools.get().iterator(), capacity);
        if (buffer == null) {
            buffer = take(theSharedPool.iterator(), capacity);
            if (buffer != null) {
                theSharedCount.decrementAndGet();
            }
        }
        if (buffer == null) {
            buffer = ByteBuffer.allocateDirect(Math.max(capacity, theMinimumBufferSize));
        }
        return buffer.clear();
    }

    private static ByteBuffer take(Iterator<ByteBuffer> buffers, int capacity) {
        while (buffers.hasNext()) {
            final ByteBuffer buffer = buffers.next();
            if (buffer.capacity() >= capacity) {
                buffers.remove();
                return buffer;
            }
        }
        return null;
    }

    /**
     * Returns a buffer to the pool. The caller must not use it afterwards.
     *
     * @param buffer the buffer
     */
    public void release(ByteBuffer buffer) {
        if (!buffer.isDirect() || isDestroyed) {
            return;
        }
        final ArrayDeque<ByteBuffer> pool = theThreadPools.get();
        if (pool.size() < thePerThreadMaximum) {
            pool.push(buffer);
        }
        else if (theSharedCount.incrementAndGet() <= theSharedMaximum) {
            theSharedPool.add(buffer);
        }
        else {
            theSharedCount.decrementAndGet();
        }
    }

    /**
     * Empties the shared pool and the calling thread's pool; later releases keep nothing.
     */
    public void destroy() {
        isDestroyed = true;
        theSharedPool.clear();
        theSharedCount.set(0);
        theThreadPools.remove();
    }

    @Override
    public String toString() {
        return theName;
    }
}
