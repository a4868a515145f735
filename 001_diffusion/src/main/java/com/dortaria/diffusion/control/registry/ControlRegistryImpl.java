/*
 * Hands out control points as Point records keyed by registry, service id, a path flag and a name,
 * and records each held point's session in one insertion-ordered map. Points are created afresh on
 * every lookup, but record equality makes two points with the same key find the same map entry.
 * Register and deregister lock the registry object, the same monitor as its synchronized methods,
 * so every access to the map is under one lock.
 */
package com.dortaria.diffusion.control.registry;

import static com.dortaria.diffusion.topics.tree.TopicPathUtilities.canonicalisePath;
import static com.dortaria.diffusion.topics.tree.TopicPathUtilities.isValidPath;

import com.dortaria.diffusion.clients.impl.ClientPackageInterface;
import com.dortaria.diffusion.command.services.definition.ServiceDefinition;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * The control registry. A service has a global control point for each name that is not empty and a path
 * control point for each valid topic path; each point is held by the first session to register at it, until
 * that session deregisters.
 */
@ThreadSafe
public final class ControlRegistryImpl implements ControlRegistry {
    /** The session holding each held point, in the order they registered. */
    @GuardedBy("this")
    private final Map<Point, ClientPackageInterface> handlers = new LinkedHashMap<>();

    @Override
    public ControlPoint getGlobalControlPoint(ServiceDefinition<?, ?> service, String name)
        throws UnknownControlPointException {
        if (name == null || name.isEmpty()) {
            throw new UnknownControlPointException("No " + service + " control point is named '" + name + "'");
        }
        // The false flag keeps a global point apart from a path point with the same text.
        return new Point(this, service.getId(), false, name);
    }

    @Override
    public synchronized List<ClientPackageInterface> getHandlers(ServiceDefinition<?, ?> service) {
        // Registration order comes from the LinkedHashMap; a point freed and registered again
        // moves to the end.
        return handlers.entrySet().stream().filter(e -> !e.getKey().path() && e.getKey().service() == service.getId())
            .map(Map.Entry::getValue).collect(Collectors.toList());
    }

    @Override
    public <Q, R> PathControlPoints<Q, R> getPathControlPoints(ServiceDefinition<Q, R> service) {
        return new PathControlPoints<>() {
            @Override
            public ControlPoint get(String path) throws UnknownControlPointException {
                // A null path is validated as the empty path.
                final String canonical = path == null ? "" : canonicalisePath(path);
                if (!isValidPath(canonical)) {
                    throw new UnknownControlPointException("No " + service + " control point at '" + path + "'");
                }
                return new Point(ControlRegistryImpl.this, service.getId(), true, canonical);
            }

            @Override
            public ClientPackageInterface getHandler(String path) {
                // Walks up the parents, nearest first: for "a/b/c" it checks "a/b/c", "a/b", then
                // "a". For "a", lastIndexOf gives -1, clamped to 0, which yields the empty string
                // and ends the loop.
                String p = canonicalisePath(path);
                ClientPackageInterface handler = null;
                while (handler == null && !p.isEmpty()) {
                    handler = handler(new Point(ControlRegistryImpl.this, service.getId(), true, p));
                    p = p.substring(0, Math.max(0, p.lastIndexOf('/')));
                }
                return handler;
            }
        };
    }

    private synchronized ClientPackageInterface handler(Point point) {
        return handlers.get(point);
    }

    /** A control point of a service by name, or by path. */
    private record Point(ControlRegistryImpl registry, int service, boolean path, String name) implements ControlPoint {
        @Override
        public boolean register(ClientPackageInterface session) {
            synchronized (registry) {
                // putIfAbsent returns null only when no one held the point, so a later session
                // gets false and the first holder keeps it.
                return registry.handlers.putIfAbsent(this, session) == null;
            }
        }

        @Override
        public boolean deregister(InternalSessionId session) {
            synchronized (registry) {
                // Only the holding session can free the point; another session's id leaves it held
                // and returns false.
                final ClientPackageInterface holder = registry.handlers.get(this);
                return holder != null && holder.getSessionId().equals(session)
                    && registry.handlers.remove(this, holder);
            }
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
