package com.dortaria.diffusion.management;

/**
 * Registers the components' management beans.
 */
public final class MBeanRegistrationService {
}
