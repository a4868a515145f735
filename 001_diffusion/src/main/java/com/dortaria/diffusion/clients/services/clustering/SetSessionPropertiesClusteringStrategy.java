package com.dortaria.diffusion.clients.services.clustering;

import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesResult;

import java.util.concurrent.CompletableFuture;

/** Forwards a set-session-properties request to the peer that holds the session. */
public interface SetSessionPropertiesClusteringStrategy {
    /** @return the peer's result; fails if no peer holds the session */
    CompletableFuture<SetSessionPropertiesResult> invokeOnPeer(SetSessionPropertiesRequest request);
}
