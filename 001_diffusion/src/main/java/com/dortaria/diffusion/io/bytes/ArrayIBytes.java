/*
 * Wraps a byte array as an IBytes without copying it, so its content stays fixed only while
 * callers leave that array alone. Equality compares content with any IBytes or Bytes, and the hash
 * is taken from the same content.
 */
package com.dortaria.diffusion.io.bytes;

import com.dortaria.diffusion.datatype.Bytes;

import java.io.Serializable;
import java.util.Arrays;

import net.jcip.annotations.Immutable;

/**
 * IBytes over an array. Equal to any {@link Bytes} with the same content.
 */
@Immutable
final class ArrayIBytes implements IBytes, Serializable {

    private final byte[] bytes;

    ArrayIBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public byte[] toByteArrayInternal() {
        return bytes;
    }

    @Override
    public boolean equals(Object o) {
        // IBytes is tested before Bytes so the shared array is compared directly, without the
        // clone that toByteArray makes.
        return o == this
            || o instanceof IBytes && Arrays.equals(bytes, ((IBytes) o).toByteArrayInternal())
            || o instanceof Bytes && Arrays.equals(bytes, ((Bytes) o).toByteArray());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        // Prints at most the first 32 bytes; a 100-byte array shows only bytes 0 to 31.
        return "IBytes" + Arrays.toString(bytes.length > 32 ? Arrays.copyOf(bytes, 32) : bytes);
    }
}
