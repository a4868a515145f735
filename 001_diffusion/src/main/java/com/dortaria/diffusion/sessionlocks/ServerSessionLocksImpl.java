/*
 * Answers every session lock query as though no lock is held or allocated: null details for a
 * named lock, empty immutable maps for the listings and an empty Optional for an allocation.
 */
package com.dortaria.diffusion.sessionlocks;

import com.dortaria.diffusion.SessionLockBean;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;

import java.util.Map;
import java.util.Optional;

import net.jcip.annotations.Immutable;

/**
 * The session locks held on this server. No lock service acquires locks here, so none is held.
 */
@Immutable
public final class ServerSessionLocksImpl implements ServerSessionLocks, SessionLockQueries {

    @Override
    public ClientControl.SessionLockDetails getLockDetails(String name) {
        // Null is the interface's answer for a lock that no session holds.
        return null;
    }

    @Override
    public Map<String, ClientControl.SessionLockDetails> getAllLockDetails() {
        return Map.of();
    }

    @Override
    public Map<String, SessionLockBean> getAllLockAllocations() {
        return Map.of();
    }

    @Override
    public Optional<SessionLockBean> getLockAllocation(String lockName) {
        return Optional.empty();
    }
}
