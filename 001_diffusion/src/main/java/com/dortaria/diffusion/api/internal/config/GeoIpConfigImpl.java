package com.dortaria.diffusion.api.internal.config;

/**
 * The configuration of the look-up of clients' locations by address.
 */
public final class GeoIpConfigImpl {
}
