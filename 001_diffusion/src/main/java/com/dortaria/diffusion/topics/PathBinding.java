package com.dortaria.diffusion.topics;

/**
 * Something bound to a topic path.
 */
public interface PathBinding {

    /** @return the path */
    String getPath();
}
