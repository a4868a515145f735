package com.dortaria.diffusion.sessiontrees;

import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.topics.Topic;

import java.util.stream.Stream;

/**
 * The branch mapping tables, indexed by session tree branch and by target topic tree branch.
 */
public interface BranchMappingTree extends BranchMappingQuery {

    /** Checks that the current principal may put the table. */
    void checkPutPermissions(InternalBranchMappingTable table);

    /** Puts the table, removing it if it has no mappings, and updates the session paths. */
    void put(SessionPathServices sessionPathServices, InternalBranchMappingTable table);

    /** @return the topic the session sees at the session path, or null */
    Topic targetFor(String sessionPath, ClientSession session);

    /** @return resolves the session path for sessions, with the tables as they are now */
    BranchMappingsForSessionPath forSessionPath(String sessionPath);

    /** @return every table */
    Stream<InternalBranchMappingTable> getAll();

    /** @return the table of the session tree branch, or null */
    InternalBranchMappingTable get(String sessionTreeBranch);
}
