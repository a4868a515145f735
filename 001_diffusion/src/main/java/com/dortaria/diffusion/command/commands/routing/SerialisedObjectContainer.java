package com.dortaria.diffusion.command.commands.routing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

/**
 * Serialised objects, at most one a key.
 */
@NotThreadSafe
public final class SerialisedObjectContainer {

    private final Map<SerialisedKey, SerialisedObject> theObjects = new LinkedHashMap<>();

    /**
     * @param objects the initial objects; of two with one key, the later is kept
     */
    public SerialisedObjectContainer(Collection<SerialisedObject> objects) {
        objects.forEach(this::add);
    }

    /** Adds an object, replacing any with its key. */
    public void add(SerialisedObject object) {
        theObjects.put(object.getKey(), object);
    }

    /** Removes the object with a key, if there is one. */
    public void remove(SerialisedKey key) {
        theObjects.remove(key);
    }

    /** @return a copy of the objects */
    public Collection<SerialisedObject> getAll() {
        return new ArrayList<>(theObjects.values());
    }

    /** @return the number of objects */
    public int size() {
        return theObjects.size();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SerialisedObjectContainer && theObjects.equals(((SerialisedObjectContainer) o).theObjects);
    }

    @Override
    public int hashCode() {
        return theObjects.hashCode();
    }
}
