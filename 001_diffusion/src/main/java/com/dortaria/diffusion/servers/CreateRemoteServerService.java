/*
 * Handles a request to create a remote server. The untyped entry point casts the session and
 * request to their expected types and passes them to the typed handler. The typed handler checks
 * the CONTROL_SERVER permission and binds the callback to the outcome of the create call on the
 * shared RemoteServerServices. Both entry points run the same check, so a call arriving through
 * either one is checked before the services are touched.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

/**
 * A service that creates a remote server.
 *
 */
public final class CreateRemoteServerService implements CommandService {

    /**
     * Names the same permission as the annotations on both handlers; change them together so the
     * runtime check and the declared permission agree.
     */
    private static final ImmutableEnumSet PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.CONTROL_SERVER);

    private final RemoteServerServices theRemoteServerServices;

    /**
     * Constructor.
     *
     * @param remoteServerServices the implementation services
     */
    public CreateRemoteServerService(RemoteServerServices remoteServerServices) {
        theRemoteServerServices = remoteServerServices;
    }

    @GlobalPermissions(GlobalPermission.CONTROL_SERVER)
    public void onRequest(SessionDescription session,
            RemoteServerDefinition remoteServer,
            ServiceCallback<CreateRemoteServerResult> callback) {
        AccessControl.check(PERMISSIONS);
        callback.bind(theRemoteServerServices.createRemoteServer(session, remoteServer));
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
        onRequest((SessionDescription) session, (RemoteServerDefinition) request, callback);
    }

}
