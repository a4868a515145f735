package com.dortaria.diffusion.clients.services;

import com.googlecode.cqengine.query.Query;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.clients.services.clustering.SessionFilterClusteringStrategy;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.dsl.ParserException;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * A service invoked with a filter {@link String} to close client sessions matching the filter criteria.
 */
@Immutable
public final class CloseClientFilterService implements CommandService {

    private final SessionIndex sessionIndex;
    private final SessionFilterClusteringStrategy remoteStrategy;

    private static final ImmutableEnumSet MODIFY_SESSION_PERMISSIONS = ImmutableEnumSet.of(
        GlobalPermission.MODIFY_SESSION
    );

    private static final ImmutableEnumSet MODIFY_SESSION_OVERRIDE_PERMISSIONS = ImmutableEnumSet.of(
        GlobalPermission.MODIFY_SESSION
    );

    /**
     * Constructor.
     *
     * @param sessionIndex the index for querying client properties
     * @param remoteStrategy the clustering strategy
     */
    public CloseClientFilterService(
        final SessionIndex sessionIndex,
        final SessionFilterClusteringStrategy remoteStrategy) {
        this.sessionIndex = sessionIndex;
        this.remoteStrategy = remoteStrategy;
    }

    /**
     * A filter that does not parse is answered with its errors and is never forwarded. Otherwise
     * peers get the raw filter string, local matches are closed, and the reply is the sum of both
     * counts. The reply waits for peers, and a failed remote future is the reply. distinct()
     * stops a session from being closed or counted twice, and its unknown size makes count() run
     * map for every session. The value returned by close is discarded.
     */
    @GlobalPermissions(
        GlobalPermission.MODIFY_SESSION
    )
    public void onRequest(
        final Object caller,
        final String filter,
        final ServiceCallback<CountOrParserErrors> callback) {
        AccessControl.check(MODIFY_SESSION_PERMISSIONS);

        final Query<SessionProperties> query;
        try {
            // Only sessions on this server are queried; peers count their own sessions.
            query = sessionIndex.parseQueryExcludingRemote(filter);
        }
        catch (ParserException pqe) {
            callback.respond(new CountOrParserErrors(pqe.getErrors()));
            return;
        }

        // Forward request towards the peer who's got the client session (may match sessions on multiple nodes)
        final CompletableFuture<Integer> remoteResult =
            remoteStrategy.invokeSessionFilterService(CommonServices.CLOSE_CLIENT_FILTER, filter);

        // Process locally
        final long localCount = sessionIndex.evaluateClientsToStream(query)
            .distinct()
            .map(session -> session.close(ClientControl.CloseReason.CLOSED_BY_CONTROLLER, null))
            .count();

        // Respond with sum of local and remote session matches, or with the peers' failure
        callback.bind(remoteResult.thenApply(remoteCount ->
            new CountOrParserErrors(remoteCount + Math.toIntExact(localCount))));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    @Override
    @GlobalPermissions(
        GlobalPermission.MODIFY_SESSION
    )
    public void onRequest(
        final Object caller,
        final Object filter,
        final ServiceCallback callback) {
        // A filter of any other type fails here with ClassCastException.
        AccessControl.check(MODIFY_SESSION_OVERRIDE_PERMISSIONS);
        onRequest(
            caller,
            (String) filter,
            callback);
    }
}
