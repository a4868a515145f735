/*
 * Applies property changes to every session that matches a filter expression, on this server and
 * its peers, and replies with the total number of matching sessions. The filter is parsed first. A
 * parse error is returned as parser errors, and neither local sessions nor peers are touched.
 * Otherwise the request is sent to peers, local matches are updated and counted, and the reply
 * adds both counts once the peer future completes.
 */
package com.dortaria.diffusion.clients.services;

import static com.dortaria.diffusion.client.types.GlobalPermission.MODIFY_SESSION;
import static com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl.check;

import com.googlecode.cqengine.query.Query;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.clients.services.clustering.SessionFilterClusteringStrategy;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesFilterRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.dsl.ParserException;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

@Immutable
public final class SetSessionPropertiesFilterService implements CommandService {

    private static final ImmutableEnumSet REQUIRED_PERMISSIONS = ImmutableEnumSet.of(MODIFY_SESSION);

    /**
     * Parses filter text into queries and streams the local sessions that match them.
     */
    private final SessionIndex sessionIndex;
    /**
     * Sends the same request to peers and yields their match count as a future.
     */
    private final SessionFilterClusteringStrategy clusteringStrategy;

    /**
     * Constructor.
     *
     * @param sessionIndex The SessionIndex.
     * @param clusteringStrategy The clustering strategy
     */
    public SetSessionPropertiesFilterService(
        SessionIndex sessionIndex,
        SessionFilterClusteringStrategy clusteringStrategy) {
        this.sessionIndex = sessionIndex;
        this.clusteringStrategy = clusteringStrategy;
    }

    /**
     * Sets properties on all local sessions matching the filter and adds the
     * count of matching sessions on remote peers.
     */
    @GlobalPermissions(MODIFY_SESSION)
    public void onRequest(
        Object session,
        SetSessionPropertiesFilterRequest request,
        ServiceCallback<CountOrParserErrors> callback) {

        check(REQUIRED_PERMISSIONS);
        // Declared outside the try so that it is definitely assigned once the catch has returned.
        final Query<SessionProperties> query;
        try {
            query = sessionIndex.parseQueryExcludingRemote(request.getFilter());
        }
        catch (ParserException e) {
            // A bad filter gives a normal reply that carries the errors, not a callback failure.
            callback.respond(new CountOrParserErrors(e.getErrors()));
            return;
        }

        // Started before the local pass, so peers can do their work while local sessions are
        // updated.
        final CompletableFuture<Integer> remoteResult =
                clusteringStrategy.invokeSessionFilterService(
                    CommonServices.SET_SESSION_PROPERTIES_FILTER,
                    request);

        // distinct stops a session that appears more than once in the stream from being updated or
        // counted twice. Each remaining session gets the overwrite and remove sets, together with
        // the parsed query.
        final long localMatches =
            sessionIndex.evaluateClientSessionsToStream(query)
                .distinct()
                .peek(client -> client.setSessionProperties(
                        query,
                        request.getOverwriteProperties(),
                        request.getRemoveProperties()))
                .count();

        // The reply waits for the peer count, or is the peers' failure. For example, 3 local and 5
        // remote matches give a reply of 8. Math.toIntExact throws if the local count exceeds the
        // int range.
        callback.bind(remoteResult.thenApply(remoteCount ->
            new CountOrParserErrors(Math.toIntExact(localMatches) + remoteCount)));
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
    public void onRequest(Object session, Object request, ServiceCallback callback) {
        // The typed overload checks again; a request of another type throws ClassCastException at
        // the cast.
        check(REQUIRED_PERMISSIONS);
        onRequest(session, (SetSessionPropertiesFilterRequest) request, callback);
    }
}
