package com.dortaria.diffusion.api.internal.config;

/**
 * The configuration of management.
 */
public final class ManagementConfigImpl {
}
