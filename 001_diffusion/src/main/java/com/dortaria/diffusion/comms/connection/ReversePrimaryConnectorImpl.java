package com.dortaria.diffusion.comms.connection;

/**
 * The reverse primary connector.
 */
public final class ReversePrimaryConnectorImpl {
}
