package com.dortaria.diffusion.command.sender;

import com.dortaria.diffusion.command.services.definition.ServiceDefinition;

/** Finds a service that a remote party offers. */
public interface ServiceLocator {
    /** @return a reference to the service */
    <Q, R> ServiceReference<Q, R> obtainService(ServiceDefinition<Q, R> definition);
}
