package com.dortaria.diffusion.api.server;

/**
 * A server that runs inside an application.
 */
public interface EmbeddedDiffusion {

    /**
     * The states of a server's life, in order.
     */
    enum State {
        /** Not yet started. */
        INITIAL,
        /** Starting. */
        STARTING,
        /** Started. */
        STARTED,
        /** Stopping. */
        STOPPING,
        /** Stopped; it cannot start again. */
        STOPPED
    }

    /**
     * Told of each change of a server's state.
     */
    @FunctionalInterface
    interface LifecycleListener {

        /**
         * @param state the state the server is now in
         */
        void onStateChanged(State state);
    }
}
