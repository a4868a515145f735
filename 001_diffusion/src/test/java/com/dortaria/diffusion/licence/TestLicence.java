package com.dortaria.diffusion.licence;

import com.dortaria.diffusion.usage.UsageType;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;

/** A licence that a test builds; it expires a day after it is made. */
public final class TestLicence implements LicenceQuery {
    private final UsageType usageType;
    private final Map<String, String> usageConfiguration;
    private final int topicLimit;
    private final List<ProductFeature> features;
    private final Instant expires = Instant.now().plus(Duration.ofDays(1));

    /**
     * @param topicLimit the topic limit, zero or less for none
     * @param features the features it allows
     */
    public TestLicence(int topicLimit, ProductFeature... features) {
        this(UsageType.NONE, topicLimit, features);
    }

    /**
     * @param usageType the part the server plays in collecting usage
     * @param topicLimit the topic limit, zero or less for none
     * @param features the features it allows
     */
    public TestLicence(UsageType usageType, int topicLimit, ProductFeature... features) {
        this(usageType, Map.of(), topicLimit, features);
    }

    /** @param usageConfiguration the usage settings, as a licence's {@code usage.*} properties without the prefix */
    public TestLicence(UsageType usageType, Map<String, String> usageConfiguration, int topicLimit,
        ProductFeature... features) {
        this.usageType = usageType;
        this.usageConfiguration = usageConfiguration;
        this.topicLimit = topicLimit;
        this.features = List.of(features);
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
        return "";
    }

    @Override
    public Instant getExpires() {
        return expires;
    }

    @Override
    public Map<String, String> getProperties() {
        return Map.of("licensee", "test");
    }
}
