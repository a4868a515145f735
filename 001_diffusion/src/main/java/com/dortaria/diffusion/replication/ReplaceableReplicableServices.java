package com.dortaria.diffusion.replication;

/**
 * Services whose state other cluster members replace, applied without checks.
 *
 * @param <T> the replicated value
 */
public interface ReplaceableReplicableServices<T> {

    /** Puts a replicated value. */
    void replaceLocal(T value);

    /** Removes the value with the key. */
    void removeLocal(String key);
}
