package com.dortaria.diffusion.clients.services.clustering;

import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesResult;

import java.util.concurrent.CompletableFuture;

/** Forwards a get-session-properties request to the peer that holds the session. */
public interface GetSessionPropertiesClusteringStrategy {
    /** @return the peer's result, or {@link GetSessionPropertiesResult#UNKNOWN_SESSION} */
    CompletableFuture<GetSessionPropertiesResult> invokeOnPeer(GetSessionPropertiesRequest request);
}
