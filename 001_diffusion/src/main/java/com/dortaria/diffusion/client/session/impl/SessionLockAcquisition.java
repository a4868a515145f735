package com.dortaria.diffusion.client.session.impl;

import java.util.Map;

/** A session lock that a session held. */
public interface SessionLockAcquisition {
    /** @return the details to journal about the lock */
    Map<String, Object> getJournableContext();
}
