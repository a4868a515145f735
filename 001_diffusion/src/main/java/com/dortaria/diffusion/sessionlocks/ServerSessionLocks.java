package com.dortaria.diffusion.sessionlocks;

import com.dortaria.diffusion.client.features.control.clients.ClientControl;

import java.util.Map;

/**
 * The session locks held on this server.
 */
public interface ServerSessionLocks {

    /** @return the details of a held lock, or null if no session holds it */
    ClientControl.SessionLockDetails getLockDetails(String name);

    /** @return the details of each held lock, by lock name */
    Map<String, ClientControl.SessionLockDetails> getAllLockDetails();
}
