package com.dortaria.diffusion;

/**
 * The status with which a standalone server's JVM exits.
 */
public enum ExitStatus {
    /** The server stopped after a shutdown. */
    CLEAN_SHUTDOWN(0),
    /** The server could not start. */
    START_FAILURE(1);

    private final int code;

    ExitStatus(int code) {
        this.code = code;
    }

    /** @return the JVM exit code */
    public int getCode() {
        return code;
    }
}
