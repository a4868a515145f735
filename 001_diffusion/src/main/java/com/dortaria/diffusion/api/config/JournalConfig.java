package com.dortaria.diffusion.api.config;

/**
 * The configuration of the action journal.
 */
public final class JournalConfig {
}
