package com.dortaria.diffusion.licence;

/**
 * What the licence allows.
 */
public interface LicenceQuery {

    /** @return the greatest number of topics; zero or less for no limit */
    int getTopicLimit();
}
