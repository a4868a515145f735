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
     * against. This build has no REST service, so nothing is registered.
     *
     * @param container the server's container
     */
    public static void configureRestServices(MutablePicoContainer container) {
        // No REST service exists in this build.
    }
}
