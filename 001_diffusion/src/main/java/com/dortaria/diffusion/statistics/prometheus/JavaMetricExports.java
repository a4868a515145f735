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
 * registry while a server runs. They are the JVM's, as the registry is, so the servers of a JVM
 * share them: the first to start registers them and the last to stop unregisters them.
 */
@ThreadSafe
public final class JavaMetricExports implements Startable {
    private static final List<Collector> JVM_COLLECTORS =
        List.of(new ThreadExports(), new MemoryPoolsExports(), new GarbageCollectorExports());
    private static int runningServers;
    private final CollectorRegistry theRegistry;

    /** Constructor. */
    public JavaMetricExports(CollectorRegistry registry) {
        theRegistry = registry;
    }

    @Override
    public void start() {
        synchronized (JavaMetricExports.class) {
            if (runningServers++ == 0) {
                JVM_COLLECTORS.forEach(theRegistry::register);
            }
        }
    }

    @Override
    public void stop() {
        synchronized (JavaMetricExports.class) {
            if (--runningServers == 0) {
                JVM_COLLECTORS.forEach(theRegistry::unregister);
            }
        }
    }
}
