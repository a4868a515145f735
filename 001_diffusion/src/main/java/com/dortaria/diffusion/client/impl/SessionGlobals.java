package com.dortaria.diffusion.client.impl;

/**
 * What the client API of the sessions the server makes for itself shares process-wide.
 */
public abstract class SessionGlobals {

    private static volatile SessionGlobals current;

    /**
     * Makes globals current for the process.
     *
     * @param globals the globals
     */
    public static void set(SessionGlobals globals) {
        current = globals;
    }
}
