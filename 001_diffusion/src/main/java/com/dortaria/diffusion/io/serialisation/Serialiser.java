package com.dortaria.diffusion.io.serialisation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes values of a type to a stream and reads them back.
 *
 * @param <T> the type
 */
public interface Serialiser<T> {

    /** Writes a value. */
    void write(OutputStream out, T value) throws IOException;

    /** @return the next value of the stream */
    T read(InputStream in) throws IOException;
}
