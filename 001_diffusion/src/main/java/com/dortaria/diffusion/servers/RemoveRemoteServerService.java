/*
 * Handles a request to remove the remote server identified by the request string. The typed
 * handler checks the CONTROL_SERVER permission, passes the session and that string to
 * RemoteServerServices, and binds the callback to what the removal returns; the callback carries
 * no value. The untyped entry point casts its arguments, runs the same check and delegates, so
 * both paths are checked before the services are called.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

/**
 * A service that removes a remote server.
 *
 */
public final class RemoveRemoteServerService implements CommandService {

    private static final ImmutableEnumSet PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.CONTROL_SERVER);

    private final RemoteServerServices theRemoteServerServices;

    /**
     * Constructor.
     *
     * @param remoteServerServices the implementation services
     */
    public RemoveRemoteServerService(RemoteServerServices remoteServerServices) {
        theRemoteServerServices = remoteServerServices;
    }

    @GlobalPermissions(GlobalPermission.CONTROL_SERVER)
    public void onRequest(
            SessionDescription session,
            String request,
            ServiceCallback<Void> callback) {
        AccessControl.check(PERMISSIONS);
        callback.bind(theRemoteServerServices.removeRemoteServer(session, request));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    /**
     * Untyped entry point; checks permissions and delegates to the typed
     * handler.
     */
    @Override
    @GlobalPermissions(GlobalPermission.CONTROL_SERVER)
    public void onRequest(Object session, Object request, ServiceCallback callback) {
        AccessControl.check(PERMISSIONS);
        // A request that is not a String fails this cast with ClassCastException before the typed
        // handler runs; a null request passes the cast unchanged.
        onRequest((SessionDescription) session, (String) request, callback);
    }

}
