/*
 * Maps each value to and from one CBOR data item through a single shared Jackson mapper. The four
 * constants differ only in a predicate that decides which item kinds readValue accepts and a
 * function that turns the parsed node into the value. readValue parses the whole input as one tree
 * and throws InvalidDataException for empty input, trailing data or a kind that is not accepted.
 * For every type but JSON it maps CBOR null to a Java null; JSON keeps the null node.
 */
package com.dortaria.diffusion.datatype.internal;

import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;

import java.io.IOException;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Values held as one CBOR data item. JSON takes any item; string, int64 and double take an item of
 * their kind or CBOR null, which is their null value.
 *
 * @param <V> the value class
 */
public final class CborDataType<V> extends AbstractDataType<V> {

    /**
     * Trailing tokens make the read fail, so bytes that hold two items are rejected instead of
     * being read as the first item.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper(new CBORFactory())
        .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

    /** JSON values. */
    public static final CborDataType<JsonNode> JSON = new CborDataType<>("json", n -> true, n -> n);

    /** Strings. */
    public static final CborDataType<String> STRING =
        new CborDataType<>("string", JsonNode::isTextual, JsonNode::textValue);

    /** 64-bit integers. */
    public static final CborDataType<Long> INT64 =
        new CborDataType<>("int64", n -> n.isIntegralNumber() && n.canConvertToLong(), JsonNode::longValue);

    /** Double-precision floating point numbers. */
    public static final CborDataType<Double> DOUBLE =
        new CborDataType<>("double", JsonNode::isNumber, JsonNode::doubleValue);

    /**
     * Decides which non-null node kinds readValue accepts; for int64 the number must also fit in a
     * long.
     */
    private final Predicate<JsonNode> accepts;
    private final Function<JsonNode, V> toValue;

    private CborDataType(String name, Predicate<JsonNode> accepts, Function<JsonNode, V> toValue) {
        super(name);
        this.accepts = accepts;
        this.toValue = toValue;
    }

    @Override
    public Bytes toBytes(V value) {
        try {
            // Jackson writes a null value as CBOR null, and readValue maps that back to null.
            return IBytes.toIBytes(MAPPER.writeValueAsBytes(value));
        }
        catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Cannot write " + getTypeName() + " value", e);
        }
    }

    @Override
    public V readValue(Bytes bytes) throws InvalidDataException {
        final JsonNode node;
        try {
            node = MAPPER.readTree(bytes.toByteArray());
        }
        catch (IOException e) {
            throw new InvalidDataException("Invalid " + getTypeName() + " value: " + e.getMessage());
        }
        // Empty input gives a null or missing node instead of an exception, so it is rejected
        // here.
        if (node == null || node.isMissingNode()) {
            throw new InvalidDataException("Empty " + getTypeName() + " value");
        }
        if (node.isNull()) {
            // Null is checked before accepts, so string, int64 and double return null for CBOR
            // null even though their predicates would refuse a null node.
            return this == JSON ? toValue.apply(node) : null;
        }
        if (!accepts.test(node)) {
            throw new InvalidDataException("Not a " + getTypeName() + " value: " + node.getNodeType());
        }
        return toValue.apply(node);
    }
}
