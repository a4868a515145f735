package com.dortaria.diffusion.multiplexer.server;

import java.util.Collection;
import java.util.function.Function;

/**
 * The multiplexers, which deliver topic changes to sessions.
 */
public interface MultiplexerManager {

    /** Passes the event to every multiplexer. */
    void broadcast(BroadcastMultiplexerEvent event);

    /** @return the function's result for every multiplexer */
    <T> Collection<T> map(Function<ServerMultiplexerState, T> function);
}
