package com.dortaria.diffusion.sessiontrees;

import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;

import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * A {@link CommandService} that lists the session tree branches with branch mapping tables. Its permission is
 * READ_TOPIC on each branch, and the branches the session lacks it on are left out rather than denied.
 */
@Immutable
public final class GetSessionTreeBranchesService implements CommandService {
    private final BranchMappingTableServices tables;

    /** Constructor. */
    public GetSessionTreeBranchesService(BranchMappingTableServices branchMappingTableServices) {
        this.tables = branchMappingTableServices;
    }

    /** Lists the branches. */
    public void onRequest(AuthenticatedPrincipal session, Void request, ServiceCallback<List<String>> callback) {
        callback.respond(tables.getSessionTreeBranches(session));
    }

    @Override
    public void onRequest(Object session, Object request, ServiceCallback callback) {
        onRequest((AuthenticatedPrincipal) session, (Void) request, callback);
    }
}
