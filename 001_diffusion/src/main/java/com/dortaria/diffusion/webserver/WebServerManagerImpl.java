package com.dortaria.diffusion.webserver;

/**
 * The web server manager.
 */
public final class WebServerManagerImpl {
}
