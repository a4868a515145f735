package com.dortaria.diffusion.xmlproperties;

/**
 * Loads the server's configuration files.
 */
public interface XmlConfigurationLoader {
}
