package com.dortaria.diffusion.usage.persistence;

/**
 * A header as a line of a usage file.
 */
record UsageHeaderUsageRecord(UsageHeader header) {
}
