package com.dortaria.diffusion.sessiontrees;

import com.dortaria.diffusion.client.features.control.topics.SessionTrees.BranchMappingTable;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import com.dortaria.repackaged.picocontainer.Startable;

/**
 * Puts and reads the branch mapping tables; restores them when started.
 */
public interface BranchMappingTableServices extends Startable {

    /**
     * Puts the table; one with no mappings removes the branch's table.
     *
     * @return completes exceptionally with InvalidBranchMappingException if the table is invalid
     */
    CompletableFuture<Void> putBranchMappingTable(SessionDescription session, BranchMappingTable table);

    /** @return the table of the session tree branch, or null */
    BranchMappingTable getBranchMappingTable(String sessionTreeBranch);

    /** @return the session tree branches with tables that the principal may read */
    List<String> getSessionTreeBranches(AuthenticatedPrincipal principal);
}
