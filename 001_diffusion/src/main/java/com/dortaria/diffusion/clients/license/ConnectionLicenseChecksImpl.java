package com.dortaria.diffusion.clients.license;

/**
 * The connection license checks.
 */
public final class ConnectionLicenseChecksImpl {
}
