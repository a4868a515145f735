package com.dortaria.diffusion.usage.persistence;

/**
 * A footer as a line of a usage file.
 */
record UsageFooterUsageRecord(UsageFooter footer) {
}
