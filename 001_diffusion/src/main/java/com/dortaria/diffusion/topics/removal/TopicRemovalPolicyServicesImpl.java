package com.dortaria.diffusion.topics.removal;

import com.dortaria.diffusion.api.internal.topic.TopicAddSpecificationException;
import com.dortaria.diffusion.timeseries.dsl.TimeSeriesRangeParserImpl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jcip.annotations.Immutable;

/**
 * Parses removal policies of the form {@code idle D}: remove the topic once it has gone D without
 * an update, where D is a number followed by one of the units ms, s, m, h or d.
 */
@Immutable
public final class TopicRemovalPolicyServicesImpl implements TopicRemovalPolicyServices {

    private static final Pattern IDLE = Pattern.compile("\\s*idle\\s+" + TimeSeriesRangeParserImpl.DURATION + "\\s*");

    @Override
    public TopicRemovalPolicy parsePolicy(String path, String expression) throws TopicAddSpecificationException {
        final Matcher m = IDLE.matcher(expression);
        try {
            if (m.matches()) {
                return new TopicRemovalPolicy(TimeSeriesRangeParserImpl.toMillis(m.group(1), m.group(2)));
            }
        }
        catch (ArithmeticException | NumberFormatException e) {
            // too long a duration
        }
        throw new TopicAddSpecificationException("Invalid removal policy for '" + path + "': " + expression);
    }
}
