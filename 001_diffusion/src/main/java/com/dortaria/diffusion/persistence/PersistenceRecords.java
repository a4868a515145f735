package com.dortaria.diffusion.persistence;

import com.dortaria.diffusion.persistence.records.PersistenceRecord;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The records read from a partition log.
 */
@Immutable
public final class PersistenceRecords implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ArrayList<PersistenceRecord> theRecords;

    /**
     * @param records the records
     */
    public PersistenceRecords(List<PersistenceRecord> records) {
        theRecords = new ArrayList<>(records);
    }

    /** @return the records */
    public List<PersistenceRecord> getRecords() {
        return theRecords;
    }
}
