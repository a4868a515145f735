package com.dortaria.diffusion.message;

/** A message between a client and the server. */
public interface Message {
}
