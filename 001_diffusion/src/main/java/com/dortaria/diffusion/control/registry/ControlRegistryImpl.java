package com.dortaria.diffusion.control.registry;

/**
 * The control registry.
 */
public final class ControlRegistryImpl {
}
