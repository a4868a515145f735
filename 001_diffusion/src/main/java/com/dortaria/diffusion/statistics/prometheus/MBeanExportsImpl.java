package com.dortaria.diffusion.statistics.prometheus;

/**
 * The MBean exports.
 */
public final class MBeanExportsImpl {
}
