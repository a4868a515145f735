package com.dortaria.diffusion.json;

/**
 * The JSON patcher.
 */
public final class JSONPatcherImpl {
}
