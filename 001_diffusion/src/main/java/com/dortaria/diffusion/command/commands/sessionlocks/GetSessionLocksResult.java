package com.dortaria.diffusion.command.commands.sessionlocks;

import com.dortaria.diffusion.client.features.control.clients.ClientControl;

import java.io.Serializable;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * The details of every held session lock, by name.
 */
@Immutable
public final class GetSessionLocksResult implements Serializable {
    private final Map<String, ClientControl.SessionLockDetails> theDetails;

    /** Constructor. */
    public GetSessionLocksResult(Map<String, ClientControl.SessionLockDetails> details) {
        theDetails = details;
    }

    /** @return the details, by lock name */
    public Map<String, ClientControl.SessionLockDetails> getDetails() {
        return theDetails;
    }
}
