package com.dortaria.diffusion.management;

/**
 * Registers the server's management beans.
 */
public interface ManagementService {
}
