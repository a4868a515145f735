package com.dortaria.diffusion.command.sender;

import java.util.concurrent.CompletionStage;

/**
 * A remote service.
 *
 * @param <Q> the request type
 * @param <R> the response type
 */
public interface ServiceReference<Q, R> {
    /** @return the response, when it arrives */
    CompletionStage<R> sendCommand(Q request);
}
