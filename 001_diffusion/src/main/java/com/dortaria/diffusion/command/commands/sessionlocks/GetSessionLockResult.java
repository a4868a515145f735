package com.dortaria.diffusion.command.commands.sessionlocks;

import com.dortaria.diffusion.client.features.control.clients.ClientControl;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * The details of one session lock, or {@link #NONE}.
 */
@Immutable
public final class GetSessionLockResult implements Serializable {
    /** No session holds the lock. */
    public static final GetSessionLockResult NONE = new GetSessionLockResult(null);

    private final ClientControl.SessionLockDetails theDetails;

    /** Constructor. */
    public GetSessionLockResult(ClientControl.SessionLockDetails details) {
        theDetails = details;
    }

    /** @return the lock's details, or null if no session holds it */
    public ClientControl.SessionLockDetails getDetails() {
        return theDetails;
    }
}
