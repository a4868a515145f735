package com.dortaria.diffusion.clients.manager;

/**
 * The disabled cluster peer session manager.
 */
public final class DisabledClusterPeerSessionManager {
}
