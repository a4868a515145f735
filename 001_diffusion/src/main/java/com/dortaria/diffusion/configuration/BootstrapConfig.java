package com.dortaria.diffusion.configuration;

import java.nio.file.Path;

/**
 * The configuration the server starts from.
 */
public interface BootstrapConfig {

    /** @return the installation directory */
    Path getDiffusionHome();
}
