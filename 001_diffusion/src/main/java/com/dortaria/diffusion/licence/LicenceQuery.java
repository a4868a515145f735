package com.dortaria.diffusion.licence;

import com.dortaria.diffusion.usage.UsageType;

import java.time.Instant;
import java.util.Map;

/**
 * What the licence allows.
 */
public interface LicenceQuery {

    /** @return the greatest number of topics; zero or less for no limit */
    int getTopicLimit();

    /**
     * @param feature a feature the licence may allow
     * @return whether the licence allows it
     */
    boolean isLicensed(ProductFeature feature);

    /** @return the part the server plays in collecting usage */
    UsageType getUsageType();

    /** @return the licence's usage settings */
    Map<String, String> getUsageConfiguration();

    /** @return the class that verifies the licence externally, or "" if none */
    String getExternalVerifierClass();

    /** @return when the licence expires */
    Instant getExpires();

    /** @return the licence's properties */
    Map<String, String> getProperties();

    /**
     * The features a licence may allow.
     */
    enum ProductFeature {
        /** Cluster members found through Kubernetes. */
        KUBERNETES,
        /** Session replication between cluster members. */
        SESSION_REPLICATION,
        /** Topics persisted to file. */
        TOPIC_PERSISTENCE,
        /** Topic replication between cluster members. */
        TOPIC_REPLICATION
    }
}
