package com.dortaria.diffusion.utils.chain;

/**
 * Builds handler chains.
 */
public final class ChainBuilder {

    private ChainBuilder() {
    }

    /**
     * @param parent the class loader of the classes the pool makes
     * @return a class pool
     */
    public static PlasticClassPool createPlasticClassPool(ClassLoader parent) {
        return new PlasticClassPool(parent);
    }
}
