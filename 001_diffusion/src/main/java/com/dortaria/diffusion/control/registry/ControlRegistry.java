package com.dortaria.diffusion.control.registry;

import com.dortaria.diffusion.command.services.definition.ServiceDefinition;

/**
 * The control points at which sessions register handlers of command services.
 */
public interface ControlRegistry {

    /**
     * @return the global control point of the service with the name
     * @throws UnknownControlPointException if there is none
     */
    ControlPoint getGlobalControlPoint(ServiceDefinition<?, ?> service, String name)
        throws UnknownControlPointException;

    /** @return the path scoped control points of the service */
    <Q, R> PathControlPoints<Q, R> getPathControlPoints(ServiceDefinition<Q, R> service);

    /** A point at which handlers register. */
    interface ControlPoint {
    }

    /**
     * The control points of a service, by topic path.
     *
     * @param <Q> the request type
     * @param <R> the response type
     */
    interface PathControlPoints<Q, R> {

        /**
         * @return the control point at the path
         * @throws UnknownControlPointException if the path resolves to none
         */
        ControlPoint get(String path) throws UnknownControlPointException;
    }
}
