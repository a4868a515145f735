package com.dortaria.diffusion.sessionlocks;

import com.dortaria.diffusion.SessionLockBean;
import java.util.Map;
import java.util.Optional;

/**
 * Tells which session locks are allocated.
 */
public interface SessionLockQueries {

    /** @return the allocated locks by name */
    Map<String, SessionLockBean> getAllLockAllocations();

    /** @return the allocation of the named lock, if allocated */
    Optional<SessionLockBean> getLockAllocation(String lockName);
}
