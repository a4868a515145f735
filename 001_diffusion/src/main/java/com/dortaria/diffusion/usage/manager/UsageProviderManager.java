package com.dortaria.diffusion.usage.manager;

import com.dortaria.repackaged.picocontainer.Startable;

/**
 * Manages the provision of usage; {@link UsageManagerStarter} starts and stops it.
 */
public interface UsageProviderManager extends Startable {
}
