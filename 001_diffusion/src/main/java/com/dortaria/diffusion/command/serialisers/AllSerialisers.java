package com.dortaria.diffusion.command.serialisers;

/**
 * The serialisers of all command types.
 */
public final class AllSerialisers {
}
