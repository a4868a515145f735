package com.dortaria.diffusion.journal.registry;

/**
 * The actions that can be journaled.
 */
public final class JournableActionRegistry {
}
