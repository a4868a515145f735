package com.dortaria.diffusion.command.sender;

import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.command.services.definition.ServiceDefinition;

/** Sends requests that expect no response. */
public interface OneWayServiceLocator {
    /** Sends a request to a session's service. */
    <Q> void send(InternalClient client, ServiceDefinition<Q, ?> definition, Q request);
}
