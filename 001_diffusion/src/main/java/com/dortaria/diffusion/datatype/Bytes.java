package com.dortaria.diffusion.datatype;

/**
 * A read-only sequence of bytes.
 */
public interface Bytes {

    /**
     * @return the number of bytes
     */
    int length();

    /**
     * @return a copy of the bytes
     */
    byte[] toByteArray();
}
