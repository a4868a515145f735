package com.dortaria.diffusion.v4.adapters;

/**
 * The service adapter.
 */
public final class ServiceAdapter {
}
