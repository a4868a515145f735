package com.dortaria.diffusion.io.bytes;

import java.io.OutputStream;

/**
 * An output stream whose content can be taken as an {@link IBytes}.
 */
public abstract class IBytesOutputStream extends OutputStream {

    @Override
    public abstract void write(int b);

    @Override
    public abstract void write(byte[] b, int off, int len);

    /**
     * @return a copy of the bytes written so far
     */
    public abstract IBytes toIBytes();
}
