/*
 * Keeps branch mapping tables in the file branch-mapping-tables.store in the data directory, keyed
 * by session tree branch. Adding a table for a branch that already has one replaces it, and remove
 * takes the branch as its key.
 */
package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.client.features.control.topics.SessionTrees.BranchMappingTable;
import com.dortaria.diffusion.persistence.serialisers.BranchMappingTablePersistenceSerialiser;
import com.dortaria.diffusion.server.start.Directories;
import com.dortaria.diffusion.sessiontrees.BranchMappingTableFileStore;

import net.jcip.annotations.ThreadSafe;

/**
 * The stored branch mapping tables, keyed by session tree branch.
 */
@ThreadSafe
public final class BranchMappingTableFileStoreImpl extends AbstractFileStore<BranchMappingTable>
    implements BranchMappingTableFileStore {

    /** Constructor. */
    public BranchMappingTableFileStoreImpl(Directories directories, BranchMappingTablePersistenceSerialiser serialiser) {
        super(directories, "branch-mapping-tables.store", serialiser, BranchMappingTable::getSessionTreeBranch);
    }
}
