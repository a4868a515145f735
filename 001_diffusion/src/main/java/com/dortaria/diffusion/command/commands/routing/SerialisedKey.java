/*
 * Names a serialised object; keys with equal names are equal, so a key can index a map.
 */
package com.dortaria.diffusion.command.commands.routing;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * Identifies a {@link SerialisedObject}.
 */
@Immutable
public final class SerialisedKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String theName;

    /**
     * @param name the key's name
     */
    public SerialisedKey(String name) {
        theName = name;
    }

    /** @return the key's name */
    public String getName() {
        return theName;
    }

    @Override
    public boolean equals(Object o) {
        // The name must not be null: equals and hashCode dereference it.
        return o instanceof SerialisedKey && theName.equals(((SerialisedKey) o).theName);
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing the name alone, so equal keys hash alike.
        return theName.hashCode();
    }

    @Override
    public String toString() {
        return theName;
    }
}
