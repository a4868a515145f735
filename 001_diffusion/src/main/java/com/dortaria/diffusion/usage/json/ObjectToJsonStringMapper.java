package com.dortaria.diffusion.usage.json;

import java.io.IOException;

/**
 * Maps an object to a JSON document on one line.
 */
@FunctionalInterface
public interface ObjectToJsonStringMapper {

    /**
     * @param object the object
     * @return its JSON form
     * @throws IOException if the object cannot be mapped
     */
    String apply(Object object) throws IOException;
}
