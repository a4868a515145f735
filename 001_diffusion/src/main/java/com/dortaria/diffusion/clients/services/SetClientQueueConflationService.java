/*
 * Handles a control request that turns queue conflation on or off for one client session. The
 * typed onRequest checks the MODIFY_SESSION permission, then looks the session up in
 * ClientSessions. When the session is held here, the flag is set directly and the callback answers
 * at once. Otherwise the request goes to a peer through the clustering strategy, and the callback
 * is completed later from that peer's future. The untyped onRequest is the CommandService entry
 * point: it checks the permission, casts the request and delegates.
 */
package com.dortaria.diffusion.clients.services;

import static com.dortaria.diffusion.client.types.GlobalPermission.MODIFY_SESSION;
import static com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl.check;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.services.clustering.SessionIdClusteringStrategy;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;

import net.jcip.annotations.Immutable;

/**
 * Keeps no per-request state; both fields are final and are set once in the constructor.
 */
@Immutable
public final class SetClientQueueConflationService implements CommandService {

    private static final I18nLogger LOG =
        I18nLogger.getLogger(SetClientQueueConflationService.class);

    /**
     * Permission set passed to check at both entry points; it matches the GlobalPermissions
     * annotations on them.
     */
    private static final ImmutableEnumSet REQUIRED_PERMISSIONS = ImmutableEnumSet.of(MODIFY_SESSION);

    /**
     * Sessions held on this server; a null lookup result sends the request to a peer instead.
     */
    private final ClientSessions clientSessions;
    /**
     * Forwards the request to another server when the session is not found locally, and returns a
     * future of the peer's boolean result.
     */
    private final SessionIdClusteringStrategy remoteStrategy;

    /**
     * Constructor.
     *
     * @param clientSessions The ClientSessions.
     * @param remoteStrategy  remote clustering strategy
     */
    public SetClientQueueConflationService(
        ClientSessions clientSessions,
        SessionIdClusteringStrategy remoteStrategy) {
        this.clientSessions = clientSessions;
        this.remoteStrategy = remoteStrategy;
    }

    /**
     * Sets conflation on a local session, or forwards the request to the
     * peer that owns the session.
     */
    @GlobalPermissions(MODIFY_SESSION)
    public void onRequest(
        Object controlClient,
        SetClientQueueConflationRequest command,
        ServiceCallback<Void> callback) {

        // Called before the session is looked up or changed.
        check(REQUIRED_PERMISSIONS);

        final SessionId sessionId = command.getSessionId();
        final InternalClient client = clientSessions.getInternalClient(sessionId);
        final boolean conflates = command.getConflate();

        // A null client only means the session is not on this server, not that it is unknown
        // everywhere.
        if (client != null) {
            LOG.info("CLIENTS_SET_CLIENT_CONFLATION_SERVICE", controlClient, sessionId, conflates);

            client.setConflation(conflates);
            // Answers with null because the reply type is Void; no peer is contacted on this path.
            callback.respond(null);
        }
        else {
            // The method returns before the peer replies, and the callback is completed from
            // whatever thread completes the returned future.
            remoteStrategy
                .invokeOnPeer(
                    CommonServices.SET_CLIENT_CONFLATION,
                    command)
                .whenComplete((r, failure) -> {
                    // A false peer result, or a failed peer future, is reported as NO_SUCH_SESSION.
                    // The same formatted message is logged and returned as the failure text.
                    if (failure == null && r) {
                        callback.respond(null);
                    }
                    else {
                        final I18nLogger.Translation translation =
                            I18nUtils.formatMessage(
                                "CLIENTS_SET_CLIENT_CONFLATION_SERVICE_UNKNOWN",
                                controlClient,
                                sessionId,
                                conflates);
                        LOG.info(translation);
                        callback.fail(
                            ErrorReason.NO_SUCH_SESSION,
                            translation.getText());
                    }
                });

        }
    }

    @Override
    public String toString() {
        // Reports only the simple class name, with no field values.
        return this.getClass().getSimpleName();
    }

    /**
     * Untyped entry point; casts the request and delegates.
     */
    @Override
    @GlobalPermissions(MODIFY_SESSION)
    public void onRequest(Object controlClient, Object command, ServiceCallback callback) {
        // The typed overload repeats this check, so an untyped call checks the permission twice; a
        // request of another type throws ClassCastException at the cast.
        check(REQUIRED_PERMISSIONS);
        onRequest(controlClient, (SetClientQueueConflationRequest) command, callback);
    }
}
