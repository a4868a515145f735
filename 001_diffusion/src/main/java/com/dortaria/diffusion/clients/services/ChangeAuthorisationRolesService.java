/*
 * Changes the roles of one session chosen by id. A session held here is changed at once and
 * acknowledged. Otherwise the request is forwarded to peers, and the reply waits for their answer.
 * When no peer reports the session, the caller gets a NO_SUCH_SESSION failure with a translated
 * message. The Object overload checks permission and casts into the typed method.
 */
package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.services.clustering.SessionIdClusteringStrategy;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import net.jcip.annotations.Immutable;

/**
 * Allow roles to be changed on a client session by control client.
 *
 */
@Immutable
public class ChangeAuthorisationRolesService implements CommandService {

    /**
     * Local lookup by id; null means this server does not hold the session.
     */
    private final ClientSessions clientSessions;
    /**
     * Forwards the request to peers and completes with a boolean saying whether one of them
     * applied it.
     */
    private final SessionIdClusteringStrategy remoteStrategy;

    private static final ImmutableEnumSet MODIFY_SESSION_PERMISSIONS = ImmutableEnumSet.of(
        GlobalPermission.MODIFY_SESSION
    );

    /**
     * Same content as MODIFY_SESSION_PERMISSIONS; used by the Object overload.
     */
    private static final ImmutableEnumSet MODIFY_SESSION_OVERRIDE_PERMISSIONS = ImmutableEnumSet.of(
        GlobalPermission.MODIFY_SESSION
    );

    /**
     * Constructs an authorization roles changing service.
     *
     * @param clientSessions active client sessions
     * @param remoteStrategy session level command forwarding strategy
     */
    public ChangeAuthorisationRolesService(
        final ClientSessions clientSessions,
        final SessionIdClusteringStrategy remoteStrategy) {

        this.clientSessions = clientSessions;
        this.remoteStrategy = remoteStrategy;
    }

    @GlobalPermissions(GlobalPermission.MODIFY_SESSION)
    public void onRequest(
        final Object controlClient,
        final ChangeAuthorisationRolesRequest request,
        final ServiceCallback<Void> reply) {

        // Checked before the lookup, so it covers both the local and the forwarded path.
        AccessControl.check(MODIFY_SESSION_PERMISSIONS);
        final SessionId sessionId = request.getSessionId();
        final InternalClient client = clientSessions.getInternalClient(sessionId);

        // The local path replies before onRequest returns; the forwarded path replies later, from
        // the peer future's completion.
        if (client != null) {
            // Change roles on local client session
            client.changeRoles(request.getRolesToRemove(), request.getRolesToAdd());
            // The reply type is Void, so success carries null.
            reply.respond(null);
        }
        else {
            // Forward request towards the peer who's got the client session
            remoteStrategy.invokeOnPeer(CommonServices.CHANGE_AUTHORISATION_ROLES, request)
                .whenComplete((result, failure) -> {
                    // True means a peer held the session and applied the change. False, or a
                    // failed peer future, means no peer did.
                    if (failure == null && result) {
                        reply.respond(null);
                    }
                    else {
                        // The message key is filled with the controlling client and the session
                        // id; it is returned to the caller but not logged here.
                        final I18nLogger.Translation translation = I18nUtils.formatMessage(
                            "CLIENTS_CHANGE_AUTHORISATION_ROLES_SERVICE_UNKNOWN",
                            controlClient,
                            sessionId
                        );

                        // NO_SUCH_SESSION is reported even when the peer future failed for some
                        // other reason.
                        reply.fail(ErrorReason.NO_SUCH_SESSION, translation.getText());
                    }
                });
        }
    }

    @Override
    @GlobalPermissions(
        GlobalPermission.MODIFY_SESSION
    )
    public void onRequest(
        final Object controllingClient,
        final Object request,
        final ServiceCallback callback) {

        // The typed overload checks again; a request of any other type fails the cast with
        // ClassCastException.
        AccessControl.check(MODIFY_SESSION_OVERRIDE_PERMISSIONS);
        onRequest(
            controllingClient,
            (ChangeAuthorisationRolesRequest) request,
            callback);
    }
}
