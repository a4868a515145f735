package com.dortaria.diffusion.multiplexer;

/** The state a multiplexer passes to the events it runs. */
public interface MultiplexerState {
}
