package com.dortaria.diffusion.comms.connector;

/**
 * The connector manager.
 */
public final class ConnectorManagerImpl {
}
