/*
 * Wraps a private ArrayList copy of the given serialised objects so the whole set can be
 * serialised with Java serialisation; getAll returns that internal list itself, not a copy.
 */
package com.dortaria.diffusion.replication.topic.log;

import com.dortaria.diffusion.command.commands.routing.SerialisedObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import net.jcip.annotations.Immutable;

/**
 * The serialised objects of a partition log.
 */
@Immutable
public final class SerialisedObjects implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ArrayList<SerialisedObject> theObjects;

    /**
     * @param objects the objects
     */
    public SerialisedObjects(Collection<SerialisedObject> objects) {
        // Copied, so later changes to the caller's collection do not show here.
        theObjects = new ArrayList<>(objects);
    }

    /** @return the objects */
    public Collection<SerialisedObject> getAll() {
        return theObjects;
    }
}
