package com.dortaria.diffusion.io.bytes;

import java.io.ByteArrayInputStream;

/**
 * An input stream over the content of an {@link IBytes}.
 */
public final class IBytesInputStream extends ByteArrayInputStream {

    /**
     * @param buffer the bytes to read, not copied
     * @param offset the first byte
     * @param length the number of bytes
     */
    public IBytesInputStream(byte[] buffer, int offset, int length) {
        super(buffer, offset, length);
    }
}
