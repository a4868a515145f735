package com.dortaria.diffusion.clients.impl;

/**
 * The server connection validator.
 */
public final class ServerConnectionValidator {
}
