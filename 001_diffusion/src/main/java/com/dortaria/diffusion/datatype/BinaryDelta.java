package com.dortaria.diffusion.datatype;

/**
 * A binary difference between two values.
 */
public interface BinaryDelta {
}
