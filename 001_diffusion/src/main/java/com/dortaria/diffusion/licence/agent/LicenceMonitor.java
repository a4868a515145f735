package com.dortaria.diffusion.licence.agent;

/**
 * Watches the licence while the server runs.
 */
public final class LicenceMonitor {
}
