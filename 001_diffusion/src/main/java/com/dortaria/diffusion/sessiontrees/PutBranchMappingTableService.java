package com.dortaria.diffusion.sessiontrees;

import com.dortaria.diffusion.client.features.control.topics.SessionTrees.BranchMappingTable;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import net.jcip.annotations.Immutable;

/**
 * A {@link CommandService} that puts the branch mapping table of a session tree branch; one with no mappings
 * removes it. The session needs MODIFY_TOPIC on the branch, and EXPOSE_BRANCH on the branches it maps to.
 */
@Immutable
public final class PutBranchMappingTableService implements CommandService {
    private static final ImmutableEnumSet MODIFY_TOPIC = ImmutableEnumSet.of(PathPermission.MODIFY_TOPIC);

    private final BranchMappingTableServices tables;

    /** Constructor. */
    public PutBranchMappingTableService(BranchMappingTableServices branchMappingTableServices) {
        this.tables = branchMappingTableServices;
    }

    /** Puts the table. */
    public void onRequest(SessionDescription session, BranchMappingTable table, ServiceCallback<Void> callback) {
        AccessControl.check(MODIFY_TOPIC, table.getSessionTreeBranch());
        callback.bind(tables.putBranchMappingTable(session, table));
    }

    @Override
    public void onRequest(Object session, Object request, ServiceCallback callback) {
        AccessControl.check(MODIFY_TOPIC, ((BranchMappingTable) request).getSessionTreeBranch());
        onRequest((SessionDescription) session, (BranchMappingTable) request, callback);
    }
}
