package com.dortaria.diffusion;

/**
 * How the server runs: in a JVM of its own, or embedded in an application's.
 */
public enum ServerMode {
    /** The server owns the JVM: it exits when the server stops. */
    STANDALONE,
    /** The server runs inside an application, which owns the JVM. */
    EMBEDDED
}
