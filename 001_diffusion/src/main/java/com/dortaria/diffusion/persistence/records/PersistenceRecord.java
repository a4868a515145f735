package com.dortaria.diffusion.persistence.records;

import com.dortaria.diffusion.client.topics.details.TopicType;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A persisted change to the topic at a path: its new value, or its removal, with the topic's type
 * where it is known, so that the topic can be rebuilt from the record.
 */
@Immutable
public final class PersistenceRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String thePath;
    private final byte[] theValue;
    private final TopicType theType;

    /**
     * @param path the topic path
     * @param value the topic's new value, or null if the topic was removed; not to be changed
     *        afterwards
     */
    public PersistenceRecord(String path, byte[] value) {
        this(path, value, null);
    }

    /**
     * @param path the topic path
     * @param value the topic's new value, or null if the topic was removed; not to be changed
     *        afterwards
     * @param type the topic's type, or null if not known
     */
    public PersistenceRecord(String path, byte[] value, TopicType type) {
        thePath = Objects.requireNonNull(path);
        theValue = value;
        theType = type;
    }

    /** @return the topic's type, or null if not known */
    public TopicType getType() {
        return theType;
    }

    /** @return the topic path */
    public String getPath() {
        return thePath;
    }

    /** @return the topic's new value, or null if the topic was removed */
    public byte[] getValue() {
        return theValue;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PersistenceRecord
            && thePath.equals(((PersistenceRecord) o).thePath)
            && Arrays.equals(theValue, ((PersistenceRecord) o).theValue)
            && theType == ((PersistenceRecord) o).theType;
    }

    @Override
    public int hashCode() {
        return 31 * thePath.hashCode() + Arrays.hashCode(theValue);
    }

    @Override
    public String toString() {
        return "PersistenceRecord " + thePath + (theValue == null ? " removed" : " " + theValue.length + " bytes");
    }
}
