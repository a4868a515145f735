package com.dortaria.diffusion.command.server.v4;

/**
 * The server service context.
 */
public final class ServerServiceContext {
}
