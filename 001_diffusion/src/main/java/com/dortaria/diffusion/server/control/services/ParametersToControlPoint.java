package com.dortaria.diffusion.server.control.services;

import com.dortaria.diffusion.command.services.definition.ServiceDefinition;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.control.registry.UnknownControlPointException;

/**
 * Resolves the parameters of a control registration to the control point it registers at.
 *
 * @param <P> the registration parameters
 */
public abstract class ParametersToControlPoint<P> {

    /**
     * @return the control point, after checking the current principal's permissions
     * @throws UnknownControlPointException if the parameters resolve to no control point
     */
    abstract ControlRegistry.ControlPoint toControlPoint(
        ControlRegistry controlRegistry, ServiceDefinition<?, ?> commandService, P parameters)
        throws UnknownControlPointException;

    /** @return the kind of registration, for messages */
    abstract String describeType();
}
