package com.dortaria.diffusion.topics;

/** A topic. */
public interface Topic {
}
