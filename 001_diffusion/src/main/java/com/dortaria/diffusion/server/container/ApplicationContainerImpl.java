package com.dortaria.diffusion.server.container;

/**
 * The application container.
 */
public final class ApplicationContainerImpl {
}
