package com.dortaria.diffusion.management;

import com.dortaria.diffusion.DiffusionControllerMXBean;
import com.dortaria.repackaged.picocontainer.Startable;

import net.jcip.annotations.Immutable;

/**
 * Registers the components' management beans when the server starts; the management service
 * unregisters them when it stops.
 */
@Immutable
public final class MBeanRegistrationService implements Startable {

    private final ManagementService management;
    private final DiffusionControllerMXBean controller;

    /**
     * @param management registers the beans
     * @param controller the controller's bean
     */
    public MBeanRegistrationService(ManagementService management, DiffusionControllerMXBean controller) {
        this.management = management;
        this.controller = controller;
    }

    @Override
    public void start() {
        management.registerMBean("DiffusionController", controller);
    }

    @Override
    public void stop() {
        // the management service unregisters what it registered
    }
}
