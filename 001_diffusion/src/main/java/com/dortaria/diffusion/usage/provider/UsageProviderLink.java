package com.dortaria.diffusion.usage.provider;

/**
 * The usage provider link.
 */
public final class UsageProviderLink {
}
