package com.dortaria.diffusion.clients;

/**
 * The fixed session properties generator.
 */
public final class FixedSessionPropertiesGenerator {
}
