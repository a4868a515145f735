package com.dortaria.diffusion.management.jmx;

/**
 * The JMX services of a standalone server.
 */
public final class JmxServicesImpl {
}
