package com.dortaria.diffusion.io.nio;

/** A network channel that can be written without blocking. */
public interface NonBlockingWritableNetworkChannel {
}
