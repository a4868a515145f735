package com.dortaria.diffusion.server.control.services;

import com.dortaria.diffusion.clients.impl.ClientPackageInterface;
import com.dortaria.diffusion.control.registry.ControlRegistry.ControlPoint;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.ThreadSafe;

/**
 * The control points each session holds: a session registers at a point and deregisters from it, and a
 * closed session frees every point it still holds.
 */
@ThreadSafe
public final class SessionsToControlPoints {
    private final Map<InternalSessionId, Set<ControlPoint>> held = new ConcurrentHashMap<>();

    /** @return whether the session now holds the point: false if it is already held */
    public boolean register(ClientPackageInterface session, ControlPoint point) {
        if (!point.register(session)) {
            return false;
        }
        held.computeIfAbsent(session.getSessionId(), id -> ConcurrentHashMap.newKeySet()).add(point);
        return true;
    }

    /** @return whether the session held the point, which it no longer holds */
    public boolean deregister(ClientPackageInterface session, ControlPoint point) {
        held.getOrDefault(session.getSessionId(), Set.of()).remove(point);
        return point.deregister(session.getSessionId());
    }

    /** Frees the points of a closed session. */
    public void sessionClosed(InternalSessionId session) {
        held.getOrDefault(session, Set.of()).forEach(point -> point.deregister(session));
        held.remove(session);
    }
}
