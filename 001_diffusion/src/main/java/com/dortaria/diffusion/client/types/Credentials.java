package com.dortaria.diffusion.client.types;

/** Credentials a principal authenticates with. */
public interface Credentials {

    /** @return the password the credentials hold, or null if they hold none */
    String getPassword();

    /** Makes credentials. */
    interface Factory {
    }
}
