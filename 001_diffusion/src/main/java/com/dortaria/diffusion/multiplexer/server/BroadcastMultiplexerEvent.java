package com.dortaria.diffusion.multiplexer.server;

/**
 * An event that every multiplexer handles.
 */
@FunctionalInterface
public interface BroadcastMultiplexerEvent {

    /** Handles the event for one multiplexer. */
    void accept(ServerMultiplexerState state);
}
