package com.dortaria.diffusion.licence.agent;

/**
 * Ties the external licence verifier into the server.
 */
public final class ExternalLicenceVerifierAdapter {
}
