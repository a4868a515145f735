package com.dortaria.diffusion.licence.agent;

/**
 * Verifies the licence outside the server; the licence names the class, which must be signed by
 * the trusted certificate.
 */
public interface ExternalLicenceVerifier {
}
