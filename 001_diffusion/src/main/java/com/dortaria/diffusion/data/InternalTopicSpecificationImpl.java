/*
 * Holds a topic type, an unmodifiable copy of its properties and the data types chosen by
 * InternalTopicSpecificationFactoryImpl. Each behaviour flag is worked out from the properties on
 * every call. With no properties set, the value is retained, values are not published alone,
 * values are not validated and conflation is on. withProperty builds a new instance without
 * revalidating and reuses the same data types. equals and hashCode use only the type and the
 * properties, so the data types take no part.
 */
package com.dortaria.diffusion.data;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A topic specification made by {@link InternalTopicSpecificationFactoryImpl}.
 */
@Immutable
final class InternalTopicSpecificationImpl<V> implements InternalTopicSpecification<V> {

    private final TopicType type;
    private final Map<String, String> properties;
    private final DataType<V> dataType;
    private final DataType<?> valueType;

    InternalTopicSpecificationImpl(
        TopicType type, Map<String, String> properties, DataType<V> dataType, DataType<?> valueType) {
        this.type = type;
        // Copying detaches the map from the caller's, so getProperties can return it directly
        // without callers being able to change it.
        this.properties = Map.copyOf(properties);
        this.dataType = dataType;
        this.valueType = valueType;
    }

    @Override
    public TopicType getType() {
        return type;
    }

    @Override
    public Map<String, String> getProperties() {
        return properties;
    }

    @Override
    public TopicSpecification withProperty(String key, String value) {
        // The new value is not checked the way the factory checks properties, and the data types
        // are carried over unchanged. Setting TIME_SERIES_EVENT_VALUE_TYPE here therefore leaves
        // getTimeSeriesValueDataType as it was. A null value throws NullPointerException in the
        // constructor's copy.
        final Map<String, String> p = new HashMap<>(properties);
        p.put(key, value);
        return new InternalTopicSpecificationImpl<>(type, p, dataType, valueType);
    }

    @Override
    public boolean retainsValue() {
        // Anything other than exactly "true", including a missing property, means the value is
        // retained.
        return !"true".equals(properties.get(InternalTopicSpecificationFactoryImpl.DONT_RETAIN_VALUE));
    }

    @Override
    public boolean publishesValuesOnly() {
        return "true".equals(properties.get(InternalTopicSpecificationFactoryImpl.PUBLISH_VALUES_ONLY));
    }

    @Override
    public boolean validatesValues() {
        return "true".equals(properties.get(InternalTopicSpecificationFactoryImpl.VALIDATE_VALUES));
    }

    @Override
    public boolean isAlertTopic() {
        // Only the presence of the key matters, so any value, even "false", marks an alert topic.
        return properties.containsKey("_ALERT");
    }

    @Override
    public ConflationPolicy getConflationPolicy() {
        // Only "off" turns conflation off; a missing value or "on" both give CONFLATE.
        return "off".equals(properties.get(InternalTopicSpecificationFactoryImpl.CONFLATION))
            ? ConflationPolicy.OFF
            : ConflationPolicy.CONFLATE;
    }

    @Override
    public boolean equalsIgnoringCreator(TopicSpecification other) {
        // Working on copies means removing _CREATOR leaves both specifications' maps untouched.
        // Two specifications that differ only in _CREATOR are equal here but not under equals.
        final Map<String, String> mine = new HashMap<>(properties);
        final Map<String, String> theirs = new HashMap<>(other.getProperties());
        mine.remove("_CREATOR");
        theirs.remove("_CREATOR");
        return type == other.getType() && mine.equals(theirs);
    }

    @Override
    public DataType<V> getDataType() {
        return dataType;
    }

    @Override
    public DataType<?> getTimeSeriesValueDataType() {
        return valueType;
    }

    /**
     * Equal to any specification with the same type and properties.
     */
    @Override
    public boolean equals(Object o) {
        // Matches any TopicSpecification implementation with the same type and properties,
        // whatever its data types. hashCode uses the same two fields.
        return o instanceof TopicSpecification
            && ((TopicSpecification) o).getType() == type
            && ((TopicSpecification) o).getProperties().equals(properties);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, properties);
    }

    @Override
    public String toString() {
        // Prints the type followed by the property map, for example JSON{CONFLATION=off}.
        return type + properties.toString();
    }
}
