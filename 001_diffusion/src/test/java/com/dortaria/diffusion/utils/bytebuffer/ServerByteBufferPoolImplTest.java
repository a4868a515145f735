/*
 * Checks the byte buffer pool: provide gives direct buffers, and a released buffer comes back for
 * a request it can hold, with position reset to 0. A larger request gets a different buffer, and a
 * released heap buffer is not handed out again. Even a request for one byte yields capacity of at
 * least 1024.
 */
package com.dortaria.diffusion.utils.bytebuffer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class ServerByteBufferPoolImplTest {

    @Test
    void reusesReleasedBuffersOfEnoughCapacity() {
        final ServerByteBufferPoolImpl pool = new ServerByteBufferPoolImpl();
        final ByteBuffer big = pool.provide(4096);
        assertTrue(big.isDirect());
        assertEquals(4096, big.capacity());
        big.put((byte) 1);
        pool.release(big);
        final ByteBuffer again = pool.provide(2048);
        assertSame(big, again);
        assertEquals(0, again.position());
        assertNotSame(big, pool.provide(8192));
        final ByteBuffer heap = ByteBuffer.allocate(1 << 20);
        pool.release(heap);
        final ByteBuffer provided = pool.provide(1 << 20);
        assertNotSame(heap, provided);
        assertTrue(pool.provide(1).capacity() >= 1024);
        pool.dispose();
    }
}
