package com.dortaria.diffusion.configuration;

import java.nio.file.Path;
import java.util.Properties;

import net.jcip.annotations.Immutable;

/**
 * What the server needs before its configuration is read: its home directory and the
 * configuration properties it starts with.
 */
@Immutable
public final class BootstrapConfig {

    private final Path diffusionHome;
    private final Properties properties;

    /**
     * @param diffusionHome the server's home directory
     * @param properties the configuration properties
     */
    public BootstrapConfig(Path diffusionHome, Properties properties) {
        this.diffusionHome = diffusionHome;
        this.properties = (Properties) properties.clone();
    }

    /** @return the server's home directory */
    public Path getDiffusionHome() {
        return diffusionHome;
    }

    /** @return a copy of the configuration properties */
    public Properties getProperties() {
        return (Properties) properties.clone();
    }

    /** @return the directory of the libraries that extend the server, {@code ext} in its home */
    public Path getExtDirectory() {
        return diffusionHome.resolve("ext");
    }

    /** @return the configuration directory, {@code etc} in the server's home */
    public Path getConfigurationDirectory() {
        return diffusionHome.resolve("etc");
    }

    /** @return the licence file, {@code etc/licence.lic} in the server's home */
    public Path getLicenceFile() {
        return getConfigurationDirectory().resolve("licence.lic");
    }
}
