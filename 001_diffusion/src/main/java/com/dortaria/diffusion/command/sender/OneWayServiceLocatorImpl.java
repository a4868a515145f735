/*
 * Sends one-way requests as service messages built from the definition's id and the request, with
 * no conversation id.
 */
package com.dortaria.diffusion.command.sender;

import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.command.services.definition.ServiceDefinition;
import com.dortaria.diffusion.message.ServiceMessage;

import net.jcip.annotations.Immutable;

/** Sends one-way requests as service messages with no conversation. */
@Immutable
public final class OneWayServiceLocatorImpl implements OneWayServiceLocator {
    @Override
    public <Q> void send(InternalClient client, ServiceDefinition<Q, ?> definition, Q request) {
        // The null conversation id gives the message no conversation to answer in.
        client.send(new ServiceMessage(definition.getId(), null, request));
    }
}
