package com.dortaria.diffusion.datatype.internal;

import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.datatype.InvalidDataException;

/**
 * Base of the data types: binary deltas between serialised values, and validation by reading.
 *
 * @param <V> the value class
 */
public abstract class AbstractDataType<V> implements DataType<V> {

    private final String name;

    /**
     * @param name the type name
     */
    protected AbstractDataType(String name) {
        this.name = name;
    }

    @Override
    public final String getTypeName() {
        return name;
    }

    @Override
    public void validate(Bytes bytes) throws InvalidDataException {
        readValue(bytes);
    }

    @Override
    public final DeltaType<Bytes, BinaryDelta> serializedBinaryDeltaType() {
        return BinaryDeltaType.INSTANCE;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final <D> DeltaType<?, D> deltaType(Class<D> deltaClass) {
        if (deltaClass.isAssignableFrom(InternalBinaryDelta.class)) {
            return (DeltaType<?, D>) BinaryDeltaType.INSTANCE;
        }
        throw new IllegalArgumentException(name + " has no delta type for " + deltaClass);
    }

    @Override
    public final String toString() {
        return name;
    }
}
