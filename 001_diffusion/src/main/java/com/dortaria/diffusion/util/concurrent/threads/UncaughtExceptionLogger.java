/*
 * Logs each throwable that a thread leaves uncaught at error level, with the thread's name.
 */
package com.dortaria.diffusion.util.concurrent.threads;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs what a thread throws and does not catch.
 */
public final class UncaughtExceptionLogger implements Thread.UncaughtExceptionHandler {

    private static final Logger LOG = LoggerFactory.getLogger(UncaughtExceptionLogger.class);

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        // The throwable is an extra argument after the single placeholder, so SLF4J logs its stack
        // trace.
        LOG.error("Uncaught exception in thread {}", thread.getName(), e);
    }
}
