package com.dortaria.diffusion.management;

/**
 * Registers the server's management beans.
 */
public final class ManagementServiceImpl implements ManagementService {
}
