package com.dortaria.diffusion.sessiontrees;

import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;

/**
 * The branch mapping table services of a server in a cluster. Tables are kept as a standalone
 * server keeps them; they are not replicated.
 */
public final class ReplicationBranchMappingTableServicesImpl extends BranchMappingTableServicesImpl {

    /**
     * The collaborators of {@link BranchMappingTableServicesImpl}, in its order.
     */
    public ReplicationBranchMappingTableServicesImpl(
        BranchMappingTableFileStore fileStore,
        BranchMappingTree branchMappingTree,
        SessionIndex sessionIndex,
        SessionPathServices sessionPathServices,
        Authorisation authorisation) {
        super(fileStore, branchMappingTree, sessionIndex, sessionPathServices, authorisation);
    }
}
