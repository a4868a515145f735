package com.dortaria.diffusion.xmlproperties.configure;

import com.dortaria.diffusion.api.config.PersistenceConfig;
import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.xmlproperties.XmlConfigurationLoader;

import java.util.Properties;

/**
 * Applies the configuration properties to the server's configuration; what no property sets keeps
 * its default.
 */
public final class ApplyConfiguration {

    /** The property that names the server. */
    private static final String SERVER_NAME = "diffusion.server.name";
    /** The property that turns topic persistence on. */
    private static final String PERSISTENCE = "diffusion.persistence.enabled";

    /**
     * @param loader loads the configuration files
     */
    public ApplyConfiguration(XmlConfigurationLoader loader) {
    }

    /**
     * @param config the server's configuration
     * @param properties the configuration properties
     */
    public void configureServer(ServerConfigImpl config, Properties properties) {
        final String serverName = properties.getProperty(SERVER_NAME);
        if (serverName != null) {
            config.setServerName(serverName);
        }
        config.getReplication().configure(properties);
        config.setPersistence(
            new PersistenceConfig(Boolean.parseBoolean(properties.getProperty(PERSISTENCE, "false").trim())));
    }
}
