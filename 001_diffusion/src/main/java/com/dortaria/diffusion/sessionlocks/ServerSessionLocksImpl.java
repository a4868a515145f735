package com.dortaria.diffusion.sessionlocks;

import com.dortaria.diffusion.client.features.control.clients.ClientControl;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.ThreadSafe;

/**
 * The session locks held on this server, by name. Locks are acquired through a lock service that
 * this build does not have yet, so none is held.
 */
@ThreadSafe
public final class ServerSessionLocksImpl implements ServerSessionLocks {
    private final Map<String, ClientControl.SessionLockDetails> theLocks = new ConcurrentHashMap<>();

    @Override
    public ClientControl.SessionLockDetails getLockDetails(String name) {
        return theLocks.get(name);
    }

    @Override
    public Map<String, ClientControl.SessionLockDetails> getAllLockDetails() {
        return new TreeMap<>(theLocks);
    }
}
