/*
 * Answers requests for server-wide metrics, meaning those whose measured entity has no dimension
 * labels, after a VIEW_SERVER check. ServerMetricsSupplier listens to the metric registry and
 * caches a supplier built from a snapshot of which entities and metric names exist. Each get() on
 * that cached supplier reads the current long values of the captured metrics. Adding or removing
 * server-level metrics replaces the cache with a rebuild step, so the next get() re-reads the
 * registry, builds a fresh supplier, installs it with compare-and-set and uses it.
 */
package com.dortaria.diffusion.statistics.metrics.service;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.statistics.DiffusionMetricRegistry;
import com.dortaria.diffusion.statistics.LongMetric;
import com.dortaria.diffusion.statistics.MeasuredEntityName;
import com.dortaria.diffusion.statistics.ServerMetrics;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * A service to fetch the server metrics.
 */
@Immutable
public final class GetServerMetricsService implements CommandService<Void, ServerMetrics, ClientSession> {

    private static final ImmutableEnumSet VIEW_SERVER_PERMISSIONS = ImmutableEnumSet.of(GlobalPermission.VIEW_SERVER);
    private final ServerMetricsSupplier serverMetricsSupplier;

    public GetServerMetricsService(ServerMetricsSupplier serverMetricsSupplier) {
        this.serverMetricsSupplier = serverMetricsSupplier;
    }

    @Override
    @GlobalPermissions(GlobalPermission.VIEW_SERVER)
    public void onRequest(ClientSession session, Void command, ServiceCallback<ServerMetrics> callback) {
        AccessControl.check(VIEW_SERVER_PERMISSIONS);
        // Each request reads live values through the supplier; only the layout of entities and
        // names is cached between requests.
        callback.respond(serverMetricsSupplier.get());
    }

    @ThreadSafe
    public static final class ServerMetricsSupplier
        implements DiffusionMetricRegistry.Listener, Supplier<ServerMetrics> {

        private final DiffusionMetricRegistry metricRegistry;

        /**
         * Holds either the rebuild step (after construction or invalidation) or a built supplier.
         * The constructor's call to invalidateDelegate means it is never null once construction
         * finishes.
         */
        private final AtomicReference<Supplier<ServerMetrics>> delegate = new AtomicReference<>();

        public ServerMetricsSupplier(DiffusionMetricRegistry metricRegistry) {
            this.metricRegistry = metricRegistry;
            invalidateDelegate();
        }

        @Override
        public void onLongMetricsAdded(
            MeasuredEntityName entity,
            Map<String, LongMetric> metrics,
            DiffusionMetricRegistry.RegistrationOptions registrationOptions) {
            // Events for dimensioned entities leave the cache alone, since createSupplier excludes
            // those entities anyway.
            if (isServerMetric(entity)) {
                invalidateDelegate();
            }
        }

        @Override
        public void onLongMetricsRemoved(
            MeasuredEntityName entity,
            Map<String, LongMetric> metrics) {
            if (isServerMetric(entity)) {
                invalidateDelegate();
            }
        }

        @Override
        public ServerMetrics get() {
            return delegate.get().get();
        }

        /**
         * Rebuilding is deferred: invalidation only resets the reference, and the registry is read
         * by the next get().
         */
        private void invalidateDelegate() {
            delegate.set(this::rebuildServerMetrics);
        }

        private ServerMetrics rebuildServerMetrics() {
            Supplier<ServerMetrics> old;
            Supplier<ServerMetrics> next;
            // If an invalidation or another rebuild changes the reference while the registry is
            // being read, compareAndSet fails and the snapshot is rebuilt. This stops a stale
            // layout from being installed over a newer invalidation.
            do {
                old = delegate.get();
                next = createSupplier(metricRegistry.getRegisteredMetrics());
            } while (!delegate.compareAndSet(old, next));
            return next.get();
        }

        private static Supplier<ServerMetrics> createSupplier(
            Map<MeasuredEntityName, Pair<DiffusionMetricRegistry.RegistrationOptions, Map<String, LongMetric>>> map) {

            final List<Pair<String, List<String>>> entities = new ArrayList<>();
            final List<Supplier<long[]>> valueSuppliers = new ArrayList<>();

            // entities and valueSuppliers grow together, so index i of the ServerMetrics value
            // list belongs to entity i. Entity order follows the registry map's iteration order.
            map.forEach((entity, v) -> {
                if (isServerMetric(entity)) {
                    final Map<String, LongMetric> metricNameToMetric = v.getSecond();
                    final List<String> names = new ArrayList<>(metricNameToMetric.size());
                    final List<LongMetric> values = new ArrayList<>(metricNameToMetric.size());

                    // Within an entity, names and values are sorted by metric name, so each long
                    // array lines up with its name list. For example, metrics {"b": x, "a": y}
                    // give names [a, b] and values [y, x].
                    metricNameToMetric.entrySet().stream()
                        .sorted(Comparator.comparing(Map.Entry::getKey))
                        .forEach(e -> {
                            names.add(e.getKey());
                            values.add(e.getValue());
                        });

                    entities.add(Pair.of(entity.getEntityClass(), names));
                    valueSuppliers.add(() -> values.stream().mapToLong(LongMetric::longValue).toArray());
                }
            });

            // Names are fixed at build time, but each call re-reads every captured LongMetric and
            // produces one long array per entity.
            return () -> new ServerMetrics(
                entities,
                valueSuppliers.stream()
                    .map(Supplier::get)
                    .collect(Collectors.toList()));
        }

        /**
         * Server-level metrics are those registered without dimension labels.
         */
        private static boolean isServerMetric(MeasuredEntityName entity) {
            return entity.getDimensionLabels().isEmpty();
        }
    }
}
