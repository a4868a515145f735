package com.dortaria.diffusion.usage.persistence;

/**
 * The last line of a usage file: the number of records and the CRC-32 of their lines.
 */
record UsageFooter(int count, long checksum) {
}
