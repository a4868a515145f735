/*
 * Sets or removes properties on one client session and replies with what changed. The typed
 * onRequest checks the MODIFY_SESSION permission and looks the session up in ClientSessions. For a
 * local session, the property update runs here, and its map of previous values is split into
 * changed properties and newly added ones. For a session not held here, the request goes to a
 * peer, and the peer's result becomes the reply. The untyped onRequest casts and delegates.
 */
package com.dortaria.diffusion.clients.services;

import static com.dortaria.diffusion.client.types.GlobalPermission.MODIFY_SESSION;
import static com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl.check;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.services.clustering.SetSessionPropertiesClusteringStrategy;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesResult;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

@Immutable
public final class SetSessionPropertiesService implements CommandService {

    private static final I18nLogger LOG =
        I18nLogger.getLogger(SetSessionPropertiesService.class);

    private static final ImmutableEnumSet REQUIRED_PERMISSIONS = ImmutableEnumSet.of(MODIFY_SESSION);

    /**
     * Sessions held on this server; a null lookup result means the peer path is taken.
     */
    private final ClientSessions clientSessions;
    /**
     * Sends the whole request to another server and yields the peer's result as a future.
     */
    private final SetSessionPropertiesClusteringStrategy remoteStrategy;

    /**
     * Constructor.
     *
     * @param clientSessions The ClientSessions.
     * @param remoteStrategy Remote strategy.
     */
    public SetSessionPropertiesService(
        ClientSessions clientSessions,
        SetSessionPropertiesClusteringStrategy remoteStrategy) {
        this.clientSessions = clientSessions;
        this.remoteStrategy = remoteStrategy;
    }

    /**
     * Sets properties on a local session, or forwards the request to the peer
     * that owns the session.
     */
    @GlobalPermissions(MODIFY_SESSION)
    public void onRequest(
        Object controlClient,
        SetSessionPropertiesRequest request,
        ServiceCallback<SetSessionPropertiesResult> callback) {

        check(REQUIRED_PERMISSIONS);

        final SessionId sessionId = request.getSessionId();
        // Looked up after the permission check, so no session is read before the caller is
        // cleared.
        final InternalClient client = clientSessions.getInternalClient(sessionId);

        if (client != null) {
            // Applies overwrites and removals in one call; the returned map is read as each key
            // mapped to its previous value.
            final Map<String, String> result = client.setSessionProperties(
                request.getOverwriteProperties(),
                request.getRemoveProperties());

            // Receives the previous values of properties that already existed before this call.
            final Map<String, String> changed  = new HashMap<>();
            final List<String> added =  new ArrayList<>();

            // A null previous value means the property was newly added
            result.forEach(
                (k, v) -> {
                    // For example, a result of {a="1", b=null} gives changed {a="1"} and added
                    // [b].
                    if (v == null) {
                        added.add(k);
                    }
                    else {
                        changed.put(k, v);
                    }
                });
            // Replies at once; no peer is contacted on this path.
            callback.respond(SetSessionPropertiesResult.createResult(changed, added));
        }
        else {
            // Unlike the conflation service, any normal peer result is passed through unchanged,
            // and only a failed future becomes NO_SUCH_SESSION.
            remoteStrategy
                .invokeOnPeer(request)
                .whenComplete((r, e) -> {
                    if (e == null) {
                        callback.respond(r);
                    }
                    else {
                        // The same text is logged and returned, built only from the control client
                        // and the session id.
                        final I18nLogger.Translation translation =
                            I18nUtils.formatMessage(
                                "CLIENTS_SET_SESSION_PROPERTIES_SERVICE_UNKNOWN",
                                controlClient,
                                sessionId);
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
        return this.getClass().getSimpleName();
    }

    /**
     * Untyped entry point; casts the request and delegates.
     */
    @Override
    @GlobalPermissions(MODIFY_SESSION)
    public void onRequest(Object controlClient, Object request, ServiceCallback callback) {
        // The typed overload checks again; a request of another type throws ClassCastException at
        // the cast.
        check(REQUIRED_PERMISSIONS);
        onRequest(controlClient, (SetSessionPropertiesRequest) request, callback);
    }
}
