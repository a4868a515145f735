/*
 * Closes one session chosen by id, giving CLOSED_BY_CONTROLLER as the reason. A session held here
 * is logged, closed and acknowledged at once. Otherwise the request goes to peers, and the reply
 * waits for their boolean answer. When no peer closed the session, the translated message is
 * logged and the caller gets NO_SUCH_SESSION. The Object overload checks permission and casts into
 * the typed method.
 */
package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.Client;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.services.clustering.SessionIdClusteringStrategy;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.CloseClientRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import net.jcip.annotations.Immutable;

/**
 * A service invoked with a {@link SessionId} to close the relevant client.
 */
@Immutable
public final class CloseClientService implements CommandService {

    /**
     * Records both the local close and the unknown-session case.
     */
    private static final I18nLogger LOG = I18nLogger.getLogger(CloseClientService.class);

    /**
     * Looked up with getClient, since the found session is only closed.
     */
    private final ClientSessions clientSessions;
    /**
     * Resolves true when a peer closed the session.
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
     * Constructor.
     *
     * @param clientSessions the set of client sessions
     * @param remoteStrategy the session id based clustering strategy
     */
    public CloseClientService(
        final ClientSessions clientSessions,
        final SessionIdClusteringStrategy remoteStrategy) {
        this.clientSessions = clientSessions;
        this.remoteStrategy = remoteStrategy;
    }

    @GlobalPermissions(
        GlobalPermission.MODIFY_SESSION
    )
    public void onRequest(
        final Object controllingClient,
        final CloseClientRequest command,
        final ServiceCallback<Void> callback) {
        // Checked before the lookup, so it covers both the local and the forwarded path.
        AccessControl.check(MODIFY_SESSION_PERMISSIONS);
        final SessionId sessionId = command.getSessionId();

        // A null result means this server does not hold the session, and the request is forwarded.
        final Client session = clientSessions.getClient(sessionId);
        if (session != null) {
            // Logged before closing, with the controlling client and the session id.
            LOG.info("CLIENTS_CLOSE_CLIENT_SERVICE", controllingClient, sessionId);
            // The value close returns is not used; the reply is sent as soon as the call returns.
            session.close(ClientControl.CloseReason.CLOSED_BY_CONTROLLER, null);
            callback.respond(null);
        }
        else {
            // Forward request towards the peer who's got the client session
            remoteStrategy.invokeOnPeer(CommonServices.CLOSE_CLIENT, command).whenComplete((removed, failure) -> {
                // False, or a failed peer future, means no peer closed the session. The message is
                // logged and the caller gets NO_SUCH_SESSION.
                if (failure == null && removed) {
                    // A peer reported the close, so the caller gets the same empty success as in
                    // the local case.
                    callback.respond(null);
                }
                else {
                    // The message key is filled with the controlling client and the session id.
                    final I18nLogger.Translation translation = I18nUtils.formatMessage(
                        "CLIENTS_CLOSE_CLIENT_SERVICE_UNKNOWN",
                        controllingClient,
                        sessionId
                    );

                    // Unlike the roles service, the unknown case is logged as well as returned.
                    LOG.info(translation);
                    // NO_SUCH_SESSION is reported even when the peer future failed for some other
                    // reason.
                    callback.fail(ErrorReason.NO_SUCH_SESSION, translation.getText());
                }
            });
        }
    }

    @Override
    public String toString() {
        // Gives only the simple class name.
        return getClass().getSimpleName();
    }

    @Override
    @GlobalPermissions(
        GlobalPermission.MODIFY_SESSION
    )
    public void onRequest(
        final Object caller,
        final Object request,
        final ServiceCallback callback) {
        // The typed overload checks again; a request of any other type fails the cast with
        // ClassCastException.
        AccessControl.check(MODIFY_SESSION_OVERRIDE_PERMISSIONS);
        onRequest(
            caller,
            (CloseClientRequest) request,
            callback);
    }
}
