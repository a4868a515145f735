package com.dortaria.diffusion;

import com.dortaria.repackaged.picocontainer.MutablePicoContainer;

/**
 * Registers the REST services of the server.
 */
public final class RestServiceController {

    private RestServiceController() {
    }

    /**
     * Registers the REST services, after the replication or standalone bindings they resolve
     * against. The server has no REST service, so this registers nothing.
     *
     * @param container the server's container
     */
    public static void configureRestServices(MutablePicoContainer container) {
        // Nothing to register.
    }
}
