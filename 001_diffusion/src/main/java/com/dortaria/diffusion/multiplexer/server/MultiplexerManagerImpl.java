package com.dortaria.diffusion.multiplexer.server;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.jcip.annotations.ThreadSafe;

/**
 * Passes topic events to the multiplexers that have been started.
 */
@ThreadSafe
public final class MultiplexerManagerImpl implements MultiplexerManager {

    private final List<ServerMultiplexerState> multiplexers = new CopyOnWriteArrayList<>();

    @Override
    public void broadcast(BroadcastMultiplexerEvent event) {
        multiplexers.forEach(event::accept);
    }

    @Override
    public <T> Collection<T> map(Function<ServerMultiplexerState, T> function) {
        return multiplexers.stream().map(function).collect(Collectors.toList());
    }
}
