package com.dortaria.diffusion.usage.provider;

/**
 * The usage provider link starter.
 */
public final class UsageProviderLinkStarter {
}
