/*
 * Turns the registered metrics of one entity class into a table. The columns are the sorted union
 * of metric names across the class's entities. Each row holds an entity's dimension labels and one
 * value per column.
 */
package com.dortaria.diffusion.statistics.metrics.service;

import com.dortaria.diffusion.statistics.DiffusionMetricRegistry;
import com.dortaria.diffusion.statistics.LongMetric;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetrics;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import net.jcip.annotations.ThreadSafe;

/**
 * Gathers the registered metrics of every entity of a class.
 */
@ThreadSafe
public final class MeasuredEntityClassMetricsCollator {
    private final DiffusionMetricRegistry theRegistry;

    /** Constructor. */
    public MeasuredEntityClassMetricsCollator(DiffusionMetricRegistry registry) {
        theRegistry = registry;
    }

    /** @return the current metrics of the class's entities */
    public MeasuredEntityClassMetrics collate(String entityClass) {
        final List<Pair<Map<String, String>, Map<String, LongMetric>>> entities = new ArrayList<>();
        // A TreeSet keeps the names sorted and free of duplicates, so every row uses the same
        // column order.
        final TreeSet<String> names = new TreeSet<>();
        theRegistry.getRegisteredMetrics().forEach((entity, metrics) -> {
            // Entities of other classes are skipped, so an unknown class gives no names and no
            // rows.
            if (entity.getEntityClass().equals(entityClass)) {
                entities.add(Pair.of(entity.getDimensionLabels(), metrics.getSecond()));
                names.addAll(metrics.getSecond().keySet());
            }
        });
        final List<Pair<Map<String, String>, long[]>> values = new ArrayList<>();
        for (Pair<Map<String, String>, Map<String, LongMetric>> entity : entities) {
            // A metric that an entity lacks reads as 0. For example, columns [bytes, count] and an
            // entity with only count at 3 give the row [0, 3]. Each metric is read at this point,
            // not when it is gathered.
            values.add(Pair.of(entity.getFirst(), names.stream()
                .mapToLong(n -> entity.getSecond().getOrDefault(n, () -> 0L).longValue()).toArray()));
        }
        return new MeasuredEntityClassMetrics(new ArrayList<>(names), values);
    }
}
