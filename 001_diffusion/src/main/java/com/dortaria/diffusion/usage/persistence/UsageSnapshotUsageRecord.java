package com.dortaria.diffusion.usage.persistence;

import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;

/**
 * A snapshot as a line of a usage file.
 */
record UsageSnapshotUsageRecord(UsageSnapshot snapshot) {
}
