package com.dortaria.diffusion.comms.connection.response;

/**
 * The protocol negotiator.
 */
public final class ProtocolNegotiatorImpl {
}
