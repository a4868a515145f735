package com.dortaria.diffusion.client.types;

/** Credentials a principal authenticates with. */
public interface Credentials {

    /** Makes credentials. */
    interface Factory {
    }
}
