/*
 * Answers a request for every session lock with one GetSessionLocksResult wrapping what
 * ServerSessionLocks.getAllLockDetails returns. The request carries no data, so it is typed as
 * Void. The untyped onRequest casts its arguments and passes them to the typed handler. Each
 * handler checks the VIEW_SERVER global permission before going on.
 */
package com.dortaria.diffusion.sessionlocks;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.commands.sessionlocks.GetSessionLocksResult;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

/**
 * {@link CommandService} that responds to requests for the details of all
 * session locks.
 */
public final class GetSessionLocksService
    implements CommandService {

    /**
     * Shared by both handlers so each permission check reuses one set.
     */
    private static final ImmutableEnumSet<GlobalPermission> VIEW_SERVER_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.VIEW_SERVER);

    private final ServerSessionLocks theServerSessionLocks;

    /**
     * Constructor.
     *
     * @param serverSessionLocks the server's session locks
     */
    public GetSessionLocksService(
        ServerSessionLocks serverSessionLocks) {

        theServerSessionLocks = serverSessionLocks;
    }

    @GlobalPermissions(GlobalPermission.VIEW_SERVER)
    public void onRequest(
        SessionDescription originator,
        Void request,
        ServiceCallback<GetSessionLocksResult> callback) {

        // The check runs before the lock store is read, so no details are gathered for a caller
        // who fails it.
        AccessControl.check(VIEW_SERVER_PERMISSIONS);
        // Nothing here filters or checks the collection from getAllLockDetails; it is wrapped as
        // it comes back.
        callback.respond(
            new GetSessionLocksResult(
                theServerSessionLocks.getAllLockDetails()));
    }

    @Override
    public String toString() {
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
        // A Void request can only be null, so the cast fails only if some other object is passed.
        onRequest((SessionDescription) originator, (Void) request, callback);
    }
}
