package com.dortaria.diffusion.client.session.impl;

import com.dortaria.repackaged.picocontainer.ComponentAdapter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.jcip.annotations.ThreadSafe;

/**
 * Makes the containers of the sessions that the server opens for itself; every such container
 * holds the adapters added here.
 */
@ThreadSafe
public final class SessionContainerFactory {

    private final List<ComponentAdapter<?>> adapters = new CopyOnWriteArrayList<>();

    /**
     * @param adapter an adapter that every session container holds
     */
    public void addAdapter(ComponentAdapter<?> adapter) {
        adapters.add(adapter);
    }
}
