package com.dortaria.diffusion.usage;

/**
 * The part a server plays in collecting usage, as its licence says.
 */
public enum UsageType {
    /** The server neither collects nor provides usage. */
    NONE,
    /** The server collects the usage that providers send it. */
    USAGE_COLLECTOR,
    /** The server sends its usage to a collector. */
    USAGE_PROVIDER
}
