package com.dortaria.diffusion.cache;

/**
 * A cache whose values are held weakly.
 */
public final class WeakValueCache {

    /**
     * @param cleanUpMillis how often entries whose values are gone are removed, in milliseconds
     */
    public WeakValueCache(long cleanUpMillis) {
    }
}
