package com.dortaria.diffusion.api.internal.config;

/**
 * The configuration of the log that the console monitors.
 */
public final class ConsoleMonitoredLogConfigImpl {
}
