/*
 * Answers a request for the configured remote servers, after checking the VIEW_SERVER permission.
 * The typed handler fetches every server from RemoteServerServices and narrows the list by the
 * session's protocol version. It then responds at once with a result built here, rather than
 * binding to a pending outcome. The untyped entry point casts its arguments, repeats the same
 * check and delegates.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import java.util.ArrayList;
import java.util.List;

/**
 * A service that lists remote servers.
 *
 */
public final class ListRemoteServersService implements CommandService {

    private static final ImmutableEnumSet PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.VIEW_SERVER);

    private final RemoteServerServices theRemoteServerServices;

    /**
     * Constructor.
     *
     * @param remoteServerServices the implementation services
     */
    public ListRemoteServersService(RemoteServerServices remoteServerServices) {
        theRemoteServerServices = remoteServerServices;
    }

    @GlobalPermissions(GlobalPermission.VIEW_SERVER)
    public void onRequest(
            SessionDescription session,
            Void request,
            ServiceCallback<ListRemoteServersResult> callback) {
        AccessControl.check(PERMISSIONS);
        final List<RemoteServers.RemoteServer> allRemoteServers = theRemoteServerServices.getRemoteServers();
        final List<RemoteServers.RemoteServer> remoteServers;

        // Sessions using older protocols only understand secondary initiators
        if (session.getProtocolVersion().isEarlierThan(ProtocolVersion.PROTOCOL_25_VERSION)) {
            // The filtered copy keeps the servers in their original order; for example, a list of
            // a secondary initiator followed by a server of another type yields a one-element list
            // holding only the secondary initiator.
            remoteServers = new ArrayList<>();
            for (RemoteServers.RemoteServer server : allRemoteServers) {
                if (server.getType() == RemoteServers.RemoteServer.Type.SECONDARY_INITIATOR) {
                    remoteServers.add(server);
                }
            }
        } else {
            // Newer sessions receive the list object returned by the services itself, not a
            // filtered copy.
            remoteServers = allRemoteServers;
        }
        callback.respond(new ListRemoteServersResult(remoteServers));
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
    @GlobalPermissions(GlobalPermission.VIEW_SERVER)
    public void onRequest(Object session, Object request, ServiceCallback callback) {
        AccessControl.check(PERMISSIONS);
        // Void has no public instances, so this cast succeeds only for a null request; anything
        // else fails with ClassCastException.
        onRequest((SessionDescription) session, (Void) request, callback);
    }

}
