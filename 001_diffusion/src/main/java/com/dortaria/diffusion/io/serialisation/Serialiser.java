package com.dortaria.diffusion.io.serialisation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes values of one type to a stream and reads them back.
 *
 * @param <T> the value type
 */
public interface Serialiser<T> {

    /**
     * Writes a value.
     *
     * @param out the stream
     * @param value the value
     * @throws IOException if the stream fails
     */
    void write(OutputStream out, T value) throws IOException;

    /**
     * Reads a value that {@link #write} wrote.
     *
     * @param in the stream
     * @return the value
     * @throws IOException if the stream fails or holds no valid value
     */
    T read(InputStream in) throws IOException;
}
