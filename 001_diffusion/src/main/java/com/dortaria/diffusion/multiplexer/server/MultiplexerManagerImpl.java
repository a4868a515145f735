package com.dortaria.diffusion.multiplexer.server;

import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;
import com.dortaria.diffusion.sessiontrees.BranchMappingTree;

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

    /** Constructor, for a server without session trees. */
    public MultiplexerManagerImpl(Authorisation authorisation) {
        this(authorisation, null);
    }

    /** Constructor, for a server whose sessions select session tree paths through the branch mappings. */
    public MultiplexerManagerImpl(Authorisation authorisation, BranchMappingTree branchMappings) {
        multiplexer = new ServerMultiplexerStateImpl(authorisation, branchMappings);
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
