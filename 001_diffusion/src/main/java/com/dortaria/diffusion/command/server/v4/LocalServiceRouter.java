package com.dortaria.diffusion.command.server.v4;

/**
 * The local service router.
 */
public final class LocalServiceRouter {
}
