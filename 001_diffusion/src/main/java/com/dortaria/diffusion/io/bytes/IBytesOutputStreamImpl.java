/*
 * Appends written bytes to an array that grows on demand, with count marking the end of the used
 * part. toIBytes copies just that used part, so later writes never change an IBytes already taken.
 */
package com.dortaria.diffusion.io.bytes;

import java.util.Arrays;

/**
 * A growable in-memory {@link IBytesOutputStream}. Not thread-safe.
 */
public final class IBytesOutputStreamImpl extends IBytesOutputStream {

    private byte[] buffer = new byte[64];
    /**
     * The number of bytes written; buffer positions from here on hold no data.
     */
    private int count;

    /**
     * @return a stream for use by the current thread only
     */
    public static IBytesOutputStream forThread() {
        return new IBytesOutputStreamImpl();
    }

    @Override
    public void write(int b) {
        ensure(1);
        buffer[count++] = (byte) b;
    }

    @Override
    public void write(byte[] b, int off, int len) {
        ensure(len);
        System.arraycopy(b, off, buffer, count, len);
        count += len;
    }

    private void ensure(int extra) {
        if (count + extra > buffer.length) {
            // Capacity at least doubles: with 64 bytes full and one more written it becomes 128,
            // while a 200-byte write to an empty stream grows it straight to 200.
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, count + extra));
        }
    }

    @Override
    public IBytes toIBytes() {
        return IBytes.toIBytes(Arrays.copyOf(buffer, count));
    }
}
