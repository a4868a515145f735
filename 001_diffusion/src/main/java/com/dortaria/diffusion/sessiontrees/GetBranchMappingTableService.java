package com.dortaria.diffusion.sessiontrees;

import com.dortaria.diffusion.client.features.control.topics.SessionTrees.BranchMappingTable;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.PathPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import net.jcip.annotations.Immutable;

/**
 * A {@link CommandService} that answers the branch mapping table of a session tree branch, or null if it
 * has none.
 */
@Immutable
public final class GetBranchMappingTableService implements CommandService {

    private static final ImmutableEnumSet READ_TOPIC_PERMISSIONS = ImmutableEnumSet.of(PathPermission.READ_TOPIC);

    private final BranchMappingTableServices branchMappingTableServices;

    /**
     * Constructor.
     *
     * @param branchMappingTableServices the branch mapping table services
     */
    public GetBranchMappingTableService(BranchMappingTableServices branchMappingTableServices) {
        this.branchMappingTableServices = branchMappingTableServices;
    }

    /**
     * Reads the table; the session needs READ_TOPIC on the session tree branch.
     */
    public void onRequest(
        Object session,
        @PathPermissions(PathPermission.READ_TOPIC) String sessionTreeBranch,
        ServiceCallback<BranchMappingTable> callback) {

        AccessControl.check(READ_TOPIC_PERMISSIONS, sessionTreeBranch);
        callback.respond(branchMappingTableServices.getBranchMappingTable(sessionTreeBranch));
    }

    @Override
    public void onRequest(Object session, Object request, ServiceCallback callback) {
        AccessControl.check(READ_TOPIC_PERMISSIONS, (String) request);
        onRequest(session, (String) request, callback);
    }
}
