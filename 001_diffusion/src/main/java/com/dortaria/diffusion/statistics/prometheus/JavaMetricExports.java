package com.dortaria.diffusion.statistics.prometheus;

import com.dortaria.repackaged.picocontainer.Startable;

import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.hotspot.GarbageCollectorExports;
import io.prometheus.client.hotspot.MemoryPoolsExports;
import io.prometheus.client.hotspot.ThreadExports;

import java.util.List;

import net.jcip.annotations.ThreadSafe;

/**
 * The Java metric exports: the JVM's threads, memory and garbage collection, in the collector
 * registry while the server runs. The registry is the JVM's own, so they go when the server stops.
 */
@ThreadSafe
public final class JavaMetricExports implements Startable {
    private final List<Collector> theCollectors =
        List.of(new ThreadExports(), new MemoryPoolsExports(), new GarbageCollectorExports());
    private final CollectorRegistry theRegistry;

    /** Constructor. */
    public JavaMetricExports(CollectorRegistry registry) {
        theRegistry = registry;
    }

    @Override
    public void start() {
        theCollectors.forEach(theRegistry::register);
    }

    @Override
    public void stop() {
        theCollectors.forEach(theRegistry::unregister);
    }
}
