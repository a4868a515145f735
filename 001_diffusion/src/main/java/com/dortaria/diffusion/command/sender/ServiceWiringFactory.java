package com.dortaria.diffusion.command.sender;

import com.dortaria.diffusion.clients.InternalClient;

/** Creates the service wiring of a session. */
public interface ServiceWiringFactory {
    /** @return the wiring of the session */
    ServiceWiring createServiceWiring(InternalClient client);
}
