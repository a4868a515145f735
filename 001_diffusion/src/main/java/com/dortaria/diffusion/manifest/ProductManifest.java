package com.dortaria.diffusion.manifest;

/**
 * What the build says about the product.
 */
public interface ProductManifest {

    /** @return the product's name */
    String getProductName();

    /** @return the release, such as 1.0.0 */
    String getReleaseString();

    /** @return the release's code name */
    String getCodeName();

    /** @return the change list the build was made from */
    String getChangeList();

    /** @return when the build was made */
    String getBuildDate();
}
