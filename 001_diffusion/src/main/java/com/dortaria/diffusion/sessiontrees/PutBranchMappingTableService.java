package com.dortaria.diffusion.sessiontrees;

import com.dortaria.diffusion.client.features.control.topics.SessionTrees.BranchMappingTable;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.PathPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import net.jcip.annotations.Immutable;

/**
 * A {@link CommandService} that puts the branch mapping table of a session tree branch; a table with no
 * mappings removes the branch's table.
 */
@Immutable
public final class PutBranchMappingTableService implements CommandService {

    private static final ImmutableEnumSet MODIFY_TOPIC_PERMISSIONS = ImmutableEnumSet.of(PathPermission.MODIFY_TOPIC);

    private final BranchMappingTableServices branchMappingTableServices;

    /**
     * Constructor.
     *
     * @param branchMappingTableServices the branch mapping table services
     */
    public PutBranchMappingTableService(BranchMappingTableServices branchMappingTableServices) {
        this.branchMappingTableServices = branchMappingTableServices;
    }

    /**
     * Puts the table; the session needs MODIFY_TOPIC on the session tree branch, and the services also check
     * EXPOSE_BRANCH on each topic tree branch it maps to or mapped to.
     */
    public void onRequest(
        SessionDescription session,
        @PathPermissions(value = PathPermission.MODIFY_TOPIC, path = ".getSessionTreeBranch()")
        BranchMappingTable table,
        ServiceCallback<Void> callback) {

        AccessControl.check(MODIFY_TOPIC_PERMISSIONS, table.getSessionTreeBranch());
        callback.bind(branchMappingTableServices.putBranchMappingTable(session, table));
    }

    @Override
    public void onRequest(Object session, Object request, ServiceCallback callback) {
        AccessControl.check(MODIFY_TOPIC_PERMISSIONS, ((BranchMappingTable) request).getSessionTreeBranch());
        onRequest((SessionDescription) session, (BranchMappingTable) request, callback);
    }
}
