package com.dortaria.diffusion.command.server.v4;

/**
 * The server service registry.
 */
public final class ServerServiceRegistry {
}
