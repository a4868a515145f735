package com.dortaria.diffusion.command.server.v4;

/**
 * The service implementations.
 */
public final class ServiceImplementations {
}
