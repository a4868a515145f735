package com.dortaria.diffusion.client.impl;

import com.dortaria.diffusion.client.session.impl.SessionContainerFactory;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.repackaged.picocontainer.MutablePicoContainer;

import java.util.function.Consumer;

/**
 * The session globals of a running server.
 */
public final class SessionGlobalsImpl extends SessionGlobals {

    private SessionGlobalsImpl() {
    }

    /**
     * Registers the session container factory and the credentials factory in the server's
     * container.
     *
     * @param container the server's container
     * @param configureContainers adds what every session container holds
     * @return the globals
     */
    public static SessionGlobals createServerSessionGlobals(
            MutablePicoContainer container,
            Consumer<SessionContainerFactory> configureContainers) {
        final SessionContainerFactory containerFactory = new SessionContainerFactory();
        configureContainers.accept(containerFactory);
        container.addComponent(containerFactory)
            .addComponent(Credentials.Factory.class, new Credentials.Factory() { });
        return new SessionGlobalsImpl();
    }
}
