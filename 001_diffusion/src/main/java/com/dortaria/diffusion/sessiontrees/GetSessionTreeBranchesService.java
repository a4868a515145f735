package com.dortaria.diffusion.sessiontrees;

import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;

import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * A {@link CommandService} that lists the session tree branches with branch mapping tables. The permission
 * is READ_TOPIC on each branch, and the branch mapping table services leave out those the session lacks it
 * on, so neither entry point denies a session.
 */
@Immutable
public final class GetSessionTreeBranchesService implements CommandService {

    private final BranchMappingTableServices branchMappingTableServices;

    /**
     * Constructor.
     *
     * @param branchMappingTableServices the branch mapping table services
     */
    public GetSessionTreeBranchesService(BranchMappingTableServices branchMappingTableServices) {
        this.branchMappingTableServices = branchMappingTableServices;
    }

    /**
     * Lists the branches that the session may READ_TOPIC.
     */
    public void onRequest(AuthenticatedPrincipal session, Void request, ServiceCallback<List<String>> callback) {
        callback.respond(branchMappingTableServices.getSessionTreeBranches(session));
    }

    @Override
    public void onRequest(Object session, Object request, ServiceCallback callback) {
        onRequest((AuthenticatedPrincipal) session, (Void) request, callback);
    }
}
