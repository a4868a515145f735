package com.dortaria.diffusion.management;

/**
 * Registers the server's management beans.
 */
public interface ManagementService {

    /**
     * Registers a bean with the platform MBean server under a name that holds the server's name,
     * until the server stops; a failure is logged.
     *
     * @param type the bean's type in its name
     * @param bean the bean
     */
    void registerMBean(String type, Object bean);
}
