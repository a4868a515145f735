package com.dortaria.diffusion.clients;

import com.dortaria.diffusion.client.features.control.clients.ClientControl.CloseReason;
import com.dortaria.diffusion.clients.properties.SessionProperties;

/** A session as closing and property-reading code sees it. */
public interface Client {
    /** @return whether this call closed the session (false if it was already closing) */
    boolean close(CloseReason reason, Throwable cause);

    /** @return the session's current properties */
    SessionProperties getSessionProperties();
}
