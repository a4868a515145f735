package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.repackaged.picocontainer.MutablePicoContainer;

/**
 * Opens the sessions that the server makes for itself.
 */
public final class SessionFactoryImpl {

    /**
     * @param container the server's container
     * @param containerFactory makes the sessions' containers
     * @param credentialsFactory makes the sessions' credentials
     */
    public SessionFactoryImpl(
            MutablePicoContainer container,
            SessionContainerFactory containerFactory,
            Credentials.Factory credentialsFactory) {
    }
}
