package com.dortaria.diffusion.statistics.metriccollectors;

/**
 * The number of topics in the server.
 */
public interface ServerTopicCount {

    /** @return the number of topics */
    int getTopicCount();
}
