package com.dortaria.diffusion.statistics;

/**
 * The session counts.
 */
public final class SessionCountsImpl {

    /** The management bean of the session counts. */
    public static final class MBean {
    }
}
