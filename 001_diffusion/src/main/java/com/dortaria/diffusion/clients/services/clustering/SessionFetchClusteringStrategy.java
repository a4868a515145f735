package com.dortaria.diffusion.clients.services.clustering;

import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQuery;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQueryResult;

import java.util.concurrent.CompletableFuture;

/** Fetches sessions from every peer. */
public interface SessionFetchClusteringStrategy {
    /** @return the peers' results merged */
    CompletableFuture<SessionFetchQueryResult> invokeOnPeers(SessionFetchQuery query, SessionFetchQueryResult.Merger merger);
}
