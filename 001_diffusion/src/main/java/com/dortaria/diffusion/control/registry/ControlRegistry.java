package com.dortaria.diffusion.control.registry;

import com.dortaria.diffusion.clients.impl.ClientPackageInterface;
import com.dortaria.diffusion.command.services.definition.ServiceDefinition;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.List;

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

    /** @return the sessions holding global control points of the service, in the order they registered */
    List<ClientPackageInterface> getHandlers(ServiceDefinition<?, ?> service);

    /** @return the path scoped control points of the service */
    <Q, R> PathControlPoints<Q, R> getPathControlPoints(ServiceDefinition<Q, R> service);

    /** A point at which one session at a time registers as the handler. */
    interface ControlPoint {

        /** @return whether the session now holds the point: false if it is already held */
        boolean register(ClientPackageInterface session);

        /** @return whether the session held the point, which it no longer holds */
        boolean deregister(InternalSessionId session);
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

        /** @return the session holding the nearest point at or above the path, or null if there is none */
        ClientPackageInterface getHandler(String path);
    }
}
