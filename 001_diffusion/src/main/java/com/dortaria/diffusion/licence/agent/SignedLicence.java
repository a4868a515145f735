/*
 * Parses the verified properties once, at construction, into typed fields that the LicenceQuery
 * getters return unchanged. The properties expires and topic.limit are required, and they and any
 * named feature or usage type must parse, or the constructor throws a runtime exception. Absent
 * optional properties give no features, usage type NONE and an empty verifier class.
 */
package com.dortaria.diffusion.licence.agent;

import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.usage.UsageType;

import java.time.Instant;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

/**
 * A licence whose signature has been verified: it allows what its properties say.
 */
@Immutable
final class SignedLicence implements LicenceQuery {

    private final Map<String, String> properties;
    private final Instant expires;
    private final int topicLimit;
    private final Set<ProductFeature> features;
    private final UsageType usageType;
    private final Map<String, String> usageConfiguration;
    private final String externalVerifierClass;

    /**
     * @param properties the signed properties, less the signature
     * @throws IllegalArgumentException if a property is missing or malformed
     */
    SignedLicence(Map<String, String> properties) {
        // Assigned first because required reads this field; Map.copyOf makes an unmodifiable copy
        // and throws on a null key or value.
        this.properties = Map.copyOf(properties);
        expires = Instant.parse(required("expires"));
        topicLimit = Integer.parseInt(required("topic.limit"));
        // Entries are trimmed, so "KUBERNETES, TOPIC_REPLICATION" yields both features; a blank
        // list yields none, while an empty entry as in "KUBERNETES,,TOPIC_REPLICATION" fails
        // valueOf.
        final String featureList = properties.getOrDefault("features", "").trim();
        features = featureList.isEmpty() ? EnumSet.noneOf(ProductFeature.class) :
            Arrays.stream(featureList.split(","))
                .map(f -> ProductFeature.valueOf(f.trim()))
                .collect(Collectors.toCollection(() -> EnumSet.noneOf(ProductFeature.class)));
        // Unlike required values, this one is not trimmed, so it must match a UsageType name
        // exactly.
        usageType = UsageType.valueOf(properties.getOrDefault("usage.type", UsageType.NONE.name()));
        // Every other usage.* key is kept with its prefix stripped, in name order: usage.url=x
        // becomes url=x.
        usageConfiguration = properties.entrySet().stream()
            .filter(e -> e.getKey().startsWith("usage.") && !"usage.type".equals(e.getKey()))
            .collect(Collectors.toMap(e -> e.getKey().substring("usage.".length()), Map.Entry::getValue,
                (a, b) -> a, TreeMap::new));
        externalVerifierClass = properties.getOrDefault("verifier.class", "");
    }

    private String required(String name) {
        final String value = properties.get(name);
        if (value == null) {
            throw new IllegalArgumentException("no " + name);
        }
        return value.trim();
    }

    @Override
    public int getTopicLimit() {
        return topicLimit;
    }

    @Override
    public boolean isLicensed(ProductFeature feature) {
        return features.contains(feature);
    }

    @Override
    public UsageType getUsageType() {
        return usageType;
    }

    @Override
    public Map<String, String> getUsageConfiguration() {
        return usageConfiguration;
    }

    @Override
    public String getExternalVerifierClass() {
        return externalVerifierClass;
    }

    @Override
    public Instant getExpires() {
        return expires;
    }

    @Override
    public Map<String, String> getProperties() {
        return properties;
    }
}
