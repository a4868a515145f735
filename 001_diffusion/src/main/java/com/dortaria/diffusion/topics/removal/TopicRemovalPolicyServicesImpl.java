package com.dortaria.diffusion.topics.removal;

import com.dortaria.diffusion.api.internal.topic.TopicAddSpecificationException;
import com.dortaria.diffusion.cache.WeakValueCache;
import com.dortaria.diffusion.timeseries.dsl.TimeSeriesRangeParser;
import com.dortaria.diffusion.timeseries.dsl.TimeSeriesRangeParserImpl;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jcip.annotations.ThreadSafe;

/**
 * Parses removal policies of the form {@code idle D}: remove the topic once it has gone D without
 * an update, where D is a duration as time series ranges write it (a number followed by one of
 * the units ms, s, m, h or d). Parsed policies are kept in a cache by expression.
 */
@ThreadSafe
public final class TopicRemovalPolicyServicesImpl implements TopicRemovalPolicyServices {

    private static final Pattern IDLE = Pattern.compile("\\s*idle\\s+(" + TimeSeriesRangeParserImpl.DURATION + ")\\s*");

    private final TimeSeriesRangeParser rangeParser;
    private final WeakValueCache<String, TopicRemovalPolicy> cache;

    /**
     * @param rangeParser parses the durations
     * @param selectorParser the topic selector parser, which no policy form of this server takes
     * @param cache keeps the parsed policies by expression
     */
    public TopicRemovalPolicyServicesImpl(TimeSeriesRangeParser rangeParser, ServerTopicSelectorParser selectorParser,
        WeakValueCache<String, TopicRemovalPolicy> cache) {
        this.rangeParser = rangeParser;
        this.cache = cache;
    }

    @Override
    public TopicRemovalPolicy parsePolicy(String path, String expression) throws TopicAddSpecificationException {
        TopicRemovalPolicy policy = cache.get(expression);
        if (policy == null) {
            final Matcher m = IDLE.matcher(expression);
            try {
                if (!m.matches()) {
                    throw new IllegalArgumentException(expression);
                }
                policy = new TopicRemovalPolicy(rangeParser.parse("last " + m.group(1)).getDuration());
            }
            catch (IllegalArgumentException e) {
                throw new TopicAddSpecificationException("Invalid removal policy for '" + path + "': " + expression);
            }
            cache.put(expression, policy);
        }
        return policy;
    }
}
