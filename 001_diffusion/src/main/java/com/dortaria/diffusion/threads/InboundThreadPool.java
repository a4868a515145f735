package com.dortaria.diffusion.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.jcip.annotations.ThreadSafe;

/** Runs inbound work on daemon threads; work with equal affinity keys runs in order on one thread. */
@ThreadSafe
public final class InboundThreadPool {
    private final ExecutorService[] threads;

    /** Constructor. */
    public InboundThreadPool(int size) {
        threads = new ExecutorService[size];
        for (int i = 0; i < size; i++) {
            threads[i] = Executors.newSingleThreadExecutor(DaemonThreads.named("inbound"));
        }
    }

    /** Runs the work on the thread of the key. */
    public void execute(Object affinityKey, Runnable work) {
        threads[Math.floorMod(affinityKey.hashCode(), threads.length)].execute(work);
    }
}
