package com.dortaria.diffusion.clients.identity;

import com.dortaria.diffusion.session.impl.InternalSessionId;

/** Makes the ids of new sessions. */
public interface SessionIdGenerator {
    /** @return a session id not used before */
    InternalSessionId nextSessionId();

    /** @return the instance of this server, the first part of its session ids */
    long getServerInstance();
}
