package com.dortaria.diffusion.xmlproperties;

import com.dortaria.diffusion.configuration.BootstrapConfig;

/**
 * Loads the server's configuration files from its home.
 */
public final class XmlConfigurationLoaderImpl implements XmlConfigurationLoader {

    /**
     * @param config the bootstrap configuration
     * @param classLoader the class loader of the thread that made the server
     */
    public XmlConfigurationLoaderImpl(BootstrapConfig config, ClassLoader classLoader) {
    }
}
