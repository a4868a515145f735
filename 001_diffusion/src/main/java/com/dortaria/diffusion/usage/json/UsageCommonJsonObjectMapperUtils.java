package com.dortaria.diffusion.usage.json;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The JSON mapping shared by the usage components.
 */
public final class UsageCommonJsonObjectMapperUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private UsageCommonJsonObjectMapperUtils() {
    }

    /** @return a mapper of objects to compact JSON by their public properties */
    public static ObjectToJsonStringMapper getObjectToJsonStringMapper() {
        return MAPPER::writeValueAsString;
    }
}
