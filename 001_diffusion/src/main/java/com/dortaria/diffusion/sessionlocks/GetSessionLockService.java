/*
 * Answers a request naming one session lock with that lock's details from the ServerSessionLocks
 * given at construction. If the lookup returns null, it answers with a shared NONE result. The
 * untyped onRequest casts its arguments and passes them to the typed handler. Each handler checks
 * the VIEW_SERVER global permission before going on.
 */
package com.dortaria.diffusion.sessionlocks;

import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.commands.sessionlocks.GetSessionLockResult;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

/**
 * {@link CommandService} that responds to requests for the details of a
 * named session lock.
 */
public final class GetSessionLockService
    implements CommandService {

    /**
     * Built once and passed to every AccessControl.check call, so no permission set is created per
     * request.
     */
    private static final ImmutableEnumSet<GlobalPermission> VIEW_SERVER_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.VIEW_SERVER);

    private final ServerSessionLocks theServerSessionLocks;

    /**
     * Constructor.
     *
     * @param serverSessionLocks the server's session locks
     */
    public GetSessionLockService(
        ServerSessionLocks serverSessionLocks) {

        theServerSessionLocks = serverSessionLocks;
    }

    @GlobalPermissions(GlobalPermission.VIEW_SERVER)
    public void onRequest(
        SessionDescription originator,
        String name,
        ServiceCallback<GetSessionLockResult> callback) {

        // The permission check comes before the lock store is read, so the lookup only runs once
        // it has been passed.
        AccessControl.check(VIEW_SERVER_PERMISSIONS);

        ClientControl.SessionLockDetails
            details = theServerSessionLocks.getLockDetails(name);
        // A null from getLockDetails is answered with the shared NONE constant, so the callback
        // never gets a result wrapping null details.
        callback.respond(
            details != null
                ? new GetSessionLockResult(details)
                : GetSessionLockResult.NONE);
    }

    @Override
    public String toString() {
        // Gives the bare class name, "GetSessionLockService", with no package or state.
        return getClass().getSimpleName();
    }

    /**
     * Dispatches an untyped request to the typed handler.
     */
    @Override
    @GlobalPermissions(GlobalPermission.VIEW_SERVER)
    public void onRequest(
        Object originator,
        Object request,
        ServiceCallback callback) {

        AccessControl.check(VIEW_SERVER_PERMISSIONS);
        // The casts expect a SessionDescription originator and a String lock name; any other type
        // fails with ClassCastException before the typed handler runs.
        onRequest((SessionDescription) originator, (String) request, callback);
    }
}
