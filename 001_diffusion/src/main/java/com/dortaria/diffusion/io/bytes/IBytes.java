package com.dortaria.diffusion.io.bytes;

import com.dortaria.diffusion.datatype.Bytes;

import java.util.Arrays;

/**
 * An immutable sequence of bytes.
 */
public interface IBytes extends Bytes {

    /**
     * @return the bytes; the caller must not modify the array, which may be shared
     */
    byte[] toByteArrayInternal();

    /** No bytes. */
    IBytes EMPTY_BYTES = new ArrayIBytes(new byte[0]);

    /**
     * @return the bytes as IBytes: the same object if it already is one, else a copy
     */
    static IBytes toIBytes(Bytes bytes) {
        return bytes instanceof IBytes ? (IBytes) bytes : new ArrayIBytes(bytes.toByteArray());
    }

    /**
     * @param bytes the bytes, which the caller must not modify afterwards
     * @return IBytes holding them
     */
    static IBytes toIBytes(byte[] bytes) {
        return new ArrayIBytes(bytes);
    }

    @Override
    default int length() {
        return toByteArrayInternal().length;
    }

    @Override
    default byte[] toByteArray() {
        return toByteArrayInternal().clone();
    }

    /**
     * @return a stream reading the bytes
     */
    default IBytesInputStream asInputStream() {
        final byte[] b = toByteArrayInternal();
        return new IBytesInputStream(b, 0, b.length);
    }

    /**
     * @return whether the other holds the same bytes
     */
    default boolean equalBytes(IBytes other) {
        return other != null && Arrays.equals(toByteArrayInternal(), other.toByteArrayInternal());
    }
}
