/*
 * Checks the properties supplied for a topic and builds an immutable specification that carries
 * the data type for the topic type and, for time series topics, the data type of event values.
 * newInternalTopicSpecification checks the three boolean properties first, then CONFLATION, then
 * the time series value type. It throws IllegalArgumentException at the first bad value.
 * Properties it does not check are passed on unchanged. InternalTopicSpecificationImpl reads the
 * same property names back, so the constants are package-visible.
 */
package com.dortaria.diffusion.data;

import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.internal.BytesDataType;
import com.dortaria.diffusion.datatype.internal.CborDataType;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.topics.details.InternalTopicSpecificationFactory;

import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Validates topic properties and gives each topic type its data type. Boolean properties take
 * "true" or "false"; CONFLATION takes "off" or "on"; a time series names the type of its event
 * values in TIME_SERIES_EVENT_VALUE_TYPE.
 */
@Immutable
public final class InternalTopicSpecificationFactoryImpl implements InternalTopicSpecificationFactory {

    /**
     * These property names are shared with InternalTopicSpecificationImpl, which reads the same
     * keys to answer retainsValue, publishesValuesOnly, validatesValues and getConflationPolicy.
     */
    static final String DONT_RETAIN_VALUE = "DONT_RETAIN_VALUE";
    static final String PUBLISH_VALUES_ONLY = "PUBLISH_VALUES_ONLY";
    static final String VALIDATE_VALUES = "VALIDATE_VALUES";
    static final String CONFLATION = "CONFLATION";
    static final String TIME_SERIES_EVENT_VALUE_TYPE = "TIME_SERIES_EVENT_VALUE_TYPE";

    /**
     * Maps each topic type to the data type of its values. A topic type not listed here gives the
     * specification a null data type, because Map.get returns null.
     */
    private static final Map<TopicType, DataType<?>> TYPES = Map.of(
        TopicType.JSON, CborDataType.JSON,
        TopicType.BINARY, BytesDataType.INSTANCE,
        TopicType.STRING, CborDataType.STRING,
        TopicType.INT64, CborDataType.INT64,
        TopicType.DOUBLE, CborDataType.DOUBLE,
        TopicType.TIME_SERIES, TimeSeriesTopicImpl.IBYTES_EVENT_DATA_TYPE);

    /**
     * Lists the names accepted in TIME_SERIES_EVENT_VALUE_TYPE. The lookup is exact and
     * case-sensitive, so "json" selects CborDataType.JSON while "JSON" is rejected.
     */
    private static final Map<String, DataType<?>> VALUE_TYPES = Map.of(
        "json", CborDataType.JSON,
        "binary", BytesDataType.INSTANCE,
        "string", CborDataType.STRING,
        "int64", CborDataType.INT64,
        "double", CborDataType.DOUBLE);

    @Override
    public InternalTopicSpecification<?> newInternalTopicSpecification(TopicType type, Map<String, String> properties) {
        // Each property must be exactly lowercase "true" or "false", so "TRUE" or "yes" throws
        // here. A missing property passes and later reads as its default.
        for (String p : List.of(DONT_RETAIN_VALUE, PUBLISH_VALUES_ONLY, VALIDATE_VALUES)) {
            final String v = properties.get(p);
            if (v != null && !"true".equals(v) && !"false".equals(v)) {
                throw new IllegalArgumentException(p + " must be true or false, not '" + v + "'");
            }
        }
        // Only the exact strings "off" and "on" are accepted. A missing value passes and later
        // means conflation is on.
        final String conflation = properties.get(CONFLATION);
        if (conflation != null && !"off".equals(conflation) && !"on".equals(conflation)) {
            throw new IllegalArgumentException(CONFLATION + " must be off or on, not '" + conflation + "'");
        }
        DataType<?> valueType = null;
        // Only time series topics take an event value type; for other types the property is
        // ignored and valueType stays null. For example, "int64" gives CborDataType.INT64, while
        // "long" or a missing property both throw; the message shows 'null' when the property is
        // missing.
        if (type == TopicType.TIME_SERIES) {
            final String name = properties.get(TIME_SERIES_EVENT_VALUE_TYPE);
            valueType = name == null ? null : VALUE_TYPES.get(name);
            if (valueType == null) {
                throw new IllegalArgumentException(
                    TIME_SERIES_EVENT_VALUE_TYPE + " must be one of " + VALUE_TYPES.keySet() + ", not '" + name + "'");
            }
        }
        // The caller's map is passed on, and the constructor copies it with Map.copyOf, which
        // throws NullPointerException for any null key or value.
        return new InternalTopicSpecificationImpl<>(type, properties, TYPES.get(type), valueType);
    }
}
