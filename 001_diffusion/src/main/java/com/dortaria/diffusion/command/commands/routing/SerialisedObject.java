package com.dortaria.diffusion.command.commands.routing;

import java.io.Serializable;
import java.util.Arrays;

import net.jcip.annotations.Immutable;

/**
 * An object, in serialised form, kept under a key.
 */
@Immutable
public final class SerialisedObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final SerialisedKey theKey;
    private final byte[] theBytes;

    /**
     * @param key the key
     * @param bytes the serialised object, not to be changed afterwards
     */
    public SerialisedObject(SerialisedKey key, byte[] bytes) {
        theKey = key;
        theBytes = bytes;
    }

    /** @return the key */
    public SerialisedKey getKey() {
        return theKey;
    }

    /** @return the serialised object */
    public byte[] getBytes() {
        return theBytes;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SerialisedObject
            && theKey.equals(((SerialisedObject) o).theKey)
            && Arrays.equals(theBytes, ((SerialisedObject) o).theBytes);
    }

    @Override
    public int hashCode() {
        return 31 * theKey.hashCode() + Arrays.hashCode(theBytes);
    }
}
