package com.dortaria.diffusion.clients.services.clustering;

import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.services.definition.ServiceDefinition;

import java.util.concurrent.CompletableFuture;

/** Forwards a session filter request to every peer. */
public interface SessionFilterClusteringStrategy {
    /** @return the number of sessions the peers acted on */
    <R> CompletableFuture<Integer> invokeSessionFilterService(ServiceDefinition<R, CountOrParserErrors> service, R request);
}
