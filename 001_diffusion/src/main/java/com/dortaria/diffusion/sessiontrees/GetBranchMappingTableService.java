/*
 * Handles get-branch-mapping-table commands. The untyped entry point treats the request as the
 * session tree branch path and checks READ_TOPIC permission on that path. It then hands off to the
 * typed method, which responds with the stored table, or null when the branch has none.
 */
package com.dortaria.diffusion.sessiontrees;

import com.dortaria.diffusion.client.features.control.topics.SessionTrees.BranchMappingTable;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import net.jcip.annotations.Immutable;

/**
 * A {@link CommandService} that answers the branch mapping table of a session tree branch, or null. The session
 * needs READ_TOPIC on the branch.
 */
@Immutable
public final class GetBranchMappingTableService implements CommandService {
    /**
     * Built once and shared by every request, since the permission set never changes.
     */
    private static final ImmutableEnumSet READ_TOPIC = ImmutableEnumSet.of(PathPermission.READ_TOPIC);

    private final BranchMappingTableServices tables;

    /** Constructor. */
    public GetBranchMappingTableService(BranchMappingTableServices branchMappingTableServices) {
        this.tables = branchMappingTableServices;
    }

    /** Reads the table. */
    public void onRequest(Object session, String branch, ServiceCallback<BranchMappingTable> callback) {
        AccessControl.check(READ_TOPIC, branch);
        callback.respond(tables.getBranchMappingTable(branch));
    }

    @Override
    public void onRequest(Object session, Object request, ServiceCallback callback) {
        // A request that is not a String fails here with ClassCastException, before any check or
        // response.
        AccessControl.check(READ_TOPIC, (String) request);
        onRequest(session, (String) request, callback);
    }
}
