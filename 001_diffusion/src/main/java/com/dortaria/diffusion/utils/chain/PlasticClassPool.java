package com.dortaria.diffusion.utils.chain;

/**
 * Makes the classes of handler chains at run time.
 */
public final class PlasticClassPool {

    /**
     * @param parent the class loader of the classes it makes
     */
    PlasticClassPool(ClassLoader parent) {
    }
}
