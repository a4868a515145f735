package com.dortaria.diffusion.command.server.dispatch;

/**
 * Registered by the server when replication is on; no code calls it yet, so it has no members.
 */
public final class Partition0ServiceRouterImpl {
}
