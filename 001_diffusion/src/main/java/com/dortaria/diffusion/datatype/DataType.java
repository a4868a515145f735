package com.dortaria.diffusion.datatype;

/**
 * A type of value with its binary form.
 *
 * @param <V> the value class
 */
public interface DataType<V> {

    /**
     * @return the name of the type
     */
    String getTypeName();

    /**
     * @param value the value, which may be null for types that have a null value
     * @return its binary form
     */
    Bytes toBytes(V value);

    /**
     * @return the value held by the bytes
     * @throws InvalidDataException if the bytes are not a value of this type
     */
    V readValue(Bytes bytes) throws InvalidDataException;

    /**
     * @throws InvalidDataException if the bytes are not a value of this type
     */
    void validate(Bytes bytes) throws InvalidDataException;

    /**
     * @return the delta type between binary values, or null if the type has none
     */
    DeltaType<Bytes, BinaryDelta> serializedBinaryDeltaType();

    /**
     * @param deltaClass the class of the delta
     * @return the delta type whose deltas are of that class
     * @throws IllegalArgumentException if the type has no such delta type
     */
    <D> DeltaType<?, D> deltaType(Class<D> deltaClass);
}
