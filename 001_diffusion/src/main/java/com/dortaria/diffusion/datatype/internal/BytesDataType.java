/*
 * Binary data type whose values are IBytes used as they stand: a null value is written as the
 * empty bytes, and readValue wraps whatever bytes it is given without checking their content.
 */
package com.dortaria.diffusion.datatype.internal;

import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.io.bytes.IBytes;

/**
 * Unstructured binary values: any bytes are valid.
 */
public final class BytesDataType extends AbstractDataType<IBytes> {

    /** The instance. */
    public static final BytesDataType INSTANCE = new BytesDataType();

    private BytesDataType() {
        super("binary");
    }

    @Override
    public Bytes toBytes(IBytes value) {
        return value == null ? IBytes.EMPTY_BYTES : value;
    }

    @Override
    public IBytes readValue(Bytes bytes) {
        return IBytes.toIBytes(bytes);
    }
}
