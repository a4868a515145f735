package com.dortaria.diffusion.command.sender;

/** The services of one session: how the server sends requests to it. */
public interface ServiceWiring {
    /** @return the locator of the services the session offers */
    ServiceLocator getServiceLocator();
}
