package com.dortaria.diffusion.cbor.index;

/**
 * The cbor index cache.
 */
public final class CborIndexCacheImpl {
}
