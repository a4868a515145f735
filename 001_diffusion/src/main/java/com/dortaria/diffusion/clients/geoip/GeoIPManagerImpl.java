package com.dortaria.diffusion.clients.geoip;

/**
 * The geo IP manager.
 */
public final class GeoIPManagerImpl {
}
