package com.dortaria.diffusion.servers;

/**
 * Manages the primary links of remote servers.
 */
public interface RemoteServerPrimaryLinkManager {
}
