package com.dortaria.diffusion.clients.services.clustering;

import com.dortaria.diffusion.command.services.definition.ServiceDefinition;

import java.util.concurrent.CompletableFuture;

/** Forwards a request about one session to the peer that holds it. */
public interface SessionIdClusteringStrategy {
    /** @return whether a peer held the session and handled the request */
    <R> CompletableFuture<Boolean> invokeOnPeer(ServiceDefinition<R, ?> service, R request);
}
