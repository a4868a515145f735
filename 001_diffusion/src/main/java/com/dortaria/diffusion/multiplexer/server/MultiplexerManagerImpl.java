package com.dortaria.diffusion.multiplexer.server;

import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;

import java.util.Collection;
import java.util.Collections;
import java.util.function.Function;

import net.jcip.annotations.ThreadSafe;

/**
 * Passes topic events to the server's one multiplexer, which sessions' clients use.
 */
@ThreadSafe
public final class MultiplexerManagerImpl implements MultiplexerManager {

    private final ServerMultiplexerStateImpl multiplexer;

    /** Constructor. */
    public MultiplexerManagerImpl(Authorisation authorisation) {
        multiplexer = new ServerMultiplexerStateImpl(authorisation);
    }

    /** @return the multiplexer that sessions' clients use */
    public ServerMultiplexerStateImpl getMultiplexer() {
        return multiplexer;
    }

    @Override
    public void broadcast(BroadcastMultiplexerEvent event) {
        event.accept(multiplexer);
    }

    @Override
    public <T> Collection<T> map(Function<ServerMultiplexerState, T> function) {
        return Collections.singletonList(function.apply(multiplexer));
    }
}
