package com.dortaria.diffusion.session.impl;

import com.dortaria.diffusion.client.session.SessionId;

/** A session id made by a server: its server instance and a value. */
public interface InternalSessionId extends SessionId {
    /** @return the instance of the server that made the id */
    long getServerInstance();
}
