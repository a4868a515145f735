/*
 * Answers every clustering strategy as a server without peers would. Each method returns an
 * already-completed or already-failed future at once and ignores its arguments. With no fields,
 * one instance can serve every caller.
 */
package com.dortaria.diffusion.clients.services.clustering;

import com.dortaria.diffusion.client.features.NoSuchSessionException;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesResult;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesResult;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQuery;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQueryResult;
import com.dortaria.diffusion.command.services.definition.ServiceDefinition;
import com.dortaria.diffusion.java8.CompletableFutures;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/** The strategies of a standalone server: there are no peers. */
@Immutable
public class NullClientControlClusteringStrategies implements
    SessionIdClusteringStrategy,
    SessionFilterClusteringStrategy,
    SetSessionPropertiesClusteringStrategy,
    GetSessionPropertiesClusteringStrategy,
    SessionFetchClusteringStrategy {

    @Override
    public <R> CompletableFuture<Boolean> invokeOnPeer(ServiceDefinition<R, ?> service, R request) {
        // False means no peer held the session, so the request was not handled elsewhere.
        return CompletableFuture.completedFuture(false);
    }

    @Override
    public <R> CompletableFuture<Integer> invokeSessionFilterService(
        ServiceDefinition<R, CountOrParserErrors> service, R request) {
        // Zero: no peer acted on any session, whatever the filter.
        return CompletableFuture.completedFuture(0);
    }

    @Override
    public CompletableFuture<SetSessionPropertiesResult> invokeOnPeer(SetSessionPropertiesRequest request) {
        // Unlike the get case, this completes exceptionally with NoSuchSessionException rather
        // than returning a result, as its interface specifies, so callers must handle the failure.
        return CompletableFutures.failedFuture(new NoSuchSessionException("No such session."));
    }

    @Override
    public CompletableFuture<GetSessionPropertiesResult> invokeOnPeer(GetSessionPropertiesRequest request) {
        // UNKNOWN_SESSION carries null properties, so getProperties on this result returns null.
        return CompletableFuture.completedFuture(GetSessionPropertiesResult.UNKNOWN_SESSION);
    }

    @Override
    public CompletableFuture<SessionFetchQueryResult> invokeOnPeers(
        SessionFetchQuery query, SessionFetchQueryResult.Merger merger) {
        // The merger is never used; EMPTY comes back for any query.
        return CompletableFuture.completedFuture(SessionFetchQueryResult.EMPTY);
    }
}
