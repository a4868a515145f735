package com.dortaria.diffusion.io.bytes;

/**
 * An immutable sequence of bytes.
 */
public interface IBytes {

    /**
     * @return the bytes; the caller must not modify the array, which may be shared
     */
    byte[] toByteArrayInternal();
}
