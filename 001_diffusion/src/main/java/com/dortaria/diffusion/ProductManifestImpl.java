/*
 * Reads the classpath resource product.properties once, in the constructor, and answers each query
 * by looking up one fixed key in it.
 */
package com.dortaria.diffusion;

import com.dortaria.diffusion.manifest.ProductManifest;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import net.jcip.annotations.Immutable;

/**
 * The product manifest that the build writes into the resource {@code product.properties}.
 */
@Immutable
public final class ProductManifestImpl implements ProductManifest {

    /**
     * Filled only by the constructor and never changed after, so the getters share it without
     * locking.
     */
    private final Properties properties = new Properties();

    /**
     * Reads the manifest resource.
     */
    public ProductManifestImpl() {
        try (InputStream in = ProductManifestImpl.class.getResourceAsStream("/product.properties")) {
            // getResourceAsStream returns null rather than throwing when the resource is absent.
            if (in == null) {
                throw new IllegalStateException("The resource product.properties is missing");
            }
            properties.load(in);
        }
        catch (IOException e) {
            // The constructor declares no checked exception; try-with-resources still closes the
            // stream.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String getProductName() {
        // Each getter returns null when its key is absent.
        return properties.getProperty("product.name");
    }

    @Override
    public String getReleaseString() {
        return properties.getProperty("release");
    }

    @Override
    public String getCodeName() {
        return properties.getProperty("code.name");
    }

    @Override
    public String getChangeList() {
        return properties.getProperty("change.list");
    }

    @Override
    public String getBuildDate() {
        return properties.getProperty("build.date");
    }
}
