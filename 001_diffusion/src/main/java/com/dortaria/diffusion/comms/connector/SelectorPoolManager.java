package com.dortaria.diffusion.comms.connector;

/**
 * The selector pool manager.
 */
public final class SelectorPoolManager {
}
