package com.dortaria.diffusion.datatype;

/**
 * Computes and applies differences between values.
 *
 * @param <V> the value class
 * @param <D> the delta class
 */
public interface DeltaType<V, D> {

    /**
     * @return the delta from the old value to the new one; {@link #noChange()} if they are equal
     */
    D diff(V oldValue, V newValue);

    /**
     * @return the delta that changes nothing
     */
    D noChange();

    /**
     * @throws InvalidDataException if the bytes are not a delta
     */
    D readDelta(Bytes bytes) throws InvalidDataException;

    /**
     * @return the new value; the given value itself if the delta changes nothing
     * @throws InvalidDataException if the delta does not fit the value
     */
    V apply(V oldValue, D delta) throws InvalidDataException;

    /**
     * @return whether sending the value costs no more than sending the delta
     */
    boolean isValueCheaper(V value, D delta);

    /**
     * @return the binary form of the delta
     */
    Bytes toBytes(D delta);
}
