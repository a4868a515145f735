/*
 * Adds and removes roles on every session that matches a filter expression, both on this server
 * and on peers reached through the clustering strategy, then replies with the total count. A
 * filter that fails to parse is answered with its errors and goes no further. The typed onRequest
 * does the work; the Object overload checks permission and casts into it.
 */
package com.dortaria.diffusion.clients.services;

import com.googlecode.cqengine.query.Query;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.clients.services.clustering.SessionFilterClusteringStrategy;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.dsl.ParserException;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import java.util.concurrent.CompletableFuture;

/**
 * Allows roles to be added and removed to sessions using an expression.
 *
 */
public final class ChangeAuthorisationRolesFilterService implements CommandService {

    /**
     * Parses the filter and streams the local sessions that match it.
     */
    private final SessionIndex sessionIndex;
    /**
     * Sends the whole request to peers and yields their combined match count.
     */
    private final SessionFilterClusteringStrategy clusteringStrategy;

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
     * @param sessionIndex the session index
     * @param clusteringStrategy the clustering strategy
     */
    public ChangeAuthorisationRolesFilterService(
        final SessionIndex sessionIndex,
        final SessionFilterClusteringStrategy clusteringStrategy) {
        this.sessionIndex = sessionIndex;
        this.clusteringStrategy = clusteringStrategy;
    }

    @GlobalPermissions(
        GlobalPermission.MODIFY_SESSION
    )
    public void onRequest(
        final Object controllingClient,
        final ChangeAuthorisationRolesFilterRequest request,
        final ServiceCallback<CountOrParserErrors> callback) {
        // The permission check comes first, before any parsing or forwarding.
        AccessControl.check(MODIFY_SESSION_PERMISSIONS);

        final Query<SessionProperties> query;
        try {
            query = sessionIndex.parseQueryExcludingRemote(request.getFilter());
        }
        catch (ParserException pqe) {
            // The error reply ends the request: peers are not asked and no roles change.
            callback.respond(new CountOrParserErrors(pqe.getErrors()));
            return;
        }

        // Peers get the original request object, and the call starts before any local change is
        // made.
        final CompletableFuture<Integer> remoteResults =
            clusteringStrategy.invokeSessionFilterService(
                CommonServices.CHANGE_AUTHORISATION_ROLES_FILTER,
                request);

        // distinct() keeps a session from being changed or counted twice. Because it leaves the
        // stream with no known size, count() still runs peek on every element.
        final long localMatches = sessionIndex.evaluateClientSessionsToStream(query)
            .distinct()
            .peek(s -> s.changeRoles(request.getRolesToRemove(), request.getRolesToAdd()))
            .count();

        // The response waits for the remote count. If that future fails, its failure is the
        // response. Math.toIntExact throws if the local count exceeds int; for example, 2 local and
        // 5 remote matches give 7.
        callback.bind(remoteResults.thenApply(remoteCount -> new CountOrParserErrors(
            Math.toIntExact(localMatches) + remoteCount)));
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
            (ChangeAuthorisationRolesFilterRequest) request,
            callback);
    }
}
