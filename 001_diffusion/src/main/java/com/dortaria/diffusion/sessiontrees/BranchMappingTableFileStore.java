package com.dortaria.diffusion.sessiontrees;

import com.dortaria.diffusion.client.features.control.topics.SessionTrees.BranchMappingTable;

import java.util.function.Consumer;

/**
 * Keeps the branch mapping tables across restarts, by session tree branch.
 */
public interface BranchMappingTableFileStore {

    /** Passes every stored table to the consumer. */
    void restore(Consumer<? super BranchMappingTable> consumer);

    /** Stores the table, replacing that of its branch. */
    void add(BranchMappingTable table);

    /** Removes the table of the branch. */
    void remove(String sessionTreeBranch);
}
