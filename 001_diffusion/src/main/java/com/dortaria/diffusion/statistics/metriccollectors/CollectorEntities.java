package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.statistics.DiffusionMetricRegistry;
import com.dortaria.diffusion.statistics.DiffusionMetricRegistry.RegistrationOptions;
import com.dortaria.diffusion.statistics.LongMetric;
import com.dortaria.diffusion.statistics.MeasuredEntityName;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Predicate;

import net.jcip.annotations.ThreadSafe;

/**
 * The metric collectors of an entity class, each with its parsed filter and its metrics. While a
 * collector stays, its metrics are registered as the entity of the class labelled with its name.
 *
 * @param <F> the parsed filter
 * @param <M> the metrics
 */
@ThreadSafe
final class CollectorEntities<F, M> {
    private final ConcurrentSkipListMap<String, Pair<F, M>> theCollectors = new ConcurrentSkipListMap<>();
    private final DiffusionMetricRegistry theRegistry;
    private final String theEntityClass;

    CollectorEntities(DiffusionMetricRegistry registry, String entityClass) {
        theRegistry = registry;
        theEntityClass = entityClass;
    }

    /** Puts a collector in place of any of its name, and registers its metrics by name. */
    void put(String name, F filter, M metrics, Map<String, LongMetric> byName) {
        theCollectors.put(name, Pair.of(filter, metrics));
        theRegistry.register(entity(name), byName, RegistrationOptions.DEFAULT);
    }

    /** Removes a collector and unregisters its metrics. */
    void remove(String name) {
        theCollectors.remove(name);
        theRegistry.unregister(entity(name));
    }

    /** @return the metrics of the first collector, in name order, whose filter passes the test, else {@code none} */
    M find(Predicate<F> test, M none) {
        return theCollectors.values().stream().filter(c -> test.test(c.getFirst())).map(Pair::getSecond).findFirst()
            .orElse(none);
    }

    private MeasuredEntityName entity(String name) {
        return new MeasuredEntityName(theEntityClass, Map.of("collector", name));
    }
}
