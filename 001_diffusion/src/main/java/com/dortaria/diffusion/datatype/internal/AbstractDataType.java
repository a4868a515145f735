package com.dortaria.diffusion.datatype.internal;

import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.datatype.InvalidDataException;

import java.io.NotSerializableException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Base of the data types: binary deltas between serialised values, and validation by reading. A data type is
 * serialised as the public constant of its class that holds it.
 *
 * @param <V> the value class
 */
public abstract class AbstractDataType<V> implements DataType<V>, Serializable {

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

    /** @return the constant that holds this type, as serialised */
    protected final Object writeReplace() throws ObjectStreamException {
        for (Field field : getClass().getFields()) {
            try {
                if (Modifier.isStatic(field.getModifiers()) && field.get(null) == this) {
                    return new Constant(getClass(), field.getName());
                }
            }
            catch (IllegalAccessException e) {
                break;
            }
        }
        throw new NotSerializableException(name);
    }

    /** A public constant of a data type class. */
    private record Constant(Class<?> type, String field) implements Serializable {
        private Object readResolve() throws ObjectStreamException {
            try {
                final Field constant = type.getField(field);
                if (Modifier.isStatic(constant.getModifiers()) && constant.get(null) instanceof AbstractDataType) {
                    return constant.get(null);
                }
            }
            catch (ReflectiveOperationException e) {
                // Refused below.
            }
            throw new NotSerializableException(type.getName() + "." + field);
        }
    }
}
