/*
 * Registers beans with the platform MBean server under names built from a type and the configured
 * server name. It remembers each name that registered so stop can unregister them all. A failure
 * is logged rather than thrown, and start does nothing.
 */
package com.dortaria.diffusion.management;

import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.repackaged.picocontainer.Startable;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import net.jcip.annotations.ThreadSafe;

/**
 * Registers the server's management beans with the platform MBean server as
 * {@code com.dortaria.diffusion:type=TYPE,server="NAME"}, and unregisters them when the server stops.
 */
@ThreadSafe
public final class ManagementServiceImpl implements ManagementService, Startable {

    private static final I18nLogger LOG = I18nLogger.getLogger(ManagementServiceImpl.class);

    private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    private final ServerConfigImpl config;
    /**
     * A copy-on-write list lets stop iterate a snapshot while registerMBean may still add from
     * other threads, without a ConcurrentModificationException.
     */
    private final List<ObjectName> registered = new CopyOnWriteArrayList<>();

    /** @param config gives the server's name */
    public ManagementServiceImpl(ServerConfigImpl config) {
        this.config = config;
    }

    @Override
    public void registerMBean(String type, Object bean) {
        try {
            // For type DiffusionController and server name s1 this gives
            // com.dortaria.diffusion:type=DiffusionController,server="s1". Quoting keeps a comma
            // or colon in the server name from breaking the name, and a malformed name is a
            // JMException, so it is logged too.
            final ObjectName name = new ObjectName(
                "com.dortaria.diffusion:type=" + type + ",server=" + ObjectName.quote(config.getServerName()));
            server.registerMBean(bean, name);
            // Added only after registration succeeds, so stop only tries names this service
            // registered.
            registered.add(name);
        }
        catch (JMException e) {
            LOG.error("DIFFUSION_MBEAN_REGISTRATION_FAILED", type, e);
        }
    }

    @Override
    public void start() {
        // beans are registered as they are handed over
    }

    @Override
    public void stop() {
        for (ObjectName name : registered) {
            try {
                server.unregisterMBean(name);
            }
            catch (JMException e) {
                LOG.error("DIFFUSION_MBEAN_REGISTRATION_FAILED", name, e);
            }
        }
        registered.clear();
    }
}
