package com.dortaria.diffusion.usage.persistence;

/**
 * The first line of a usage file.
 */
record UsageHeader(int version, String fileName, String instanceId, long instanceStartTime, int fileNumber) {
}
