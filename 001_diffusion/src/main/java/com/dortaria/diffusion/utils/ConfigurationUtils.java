package com.dortaria.diffusion.utils;

/**
 * Reads system properties.
 */
public final class ConfigurationUtils {

    private ConfigurationUtils() {
    }

    /** @return whether the system property is "true" (ignoring case) */
    public static boolean getBooleanSystemProperty(String name) {
        return Boolean.getBoolean(name);
    }

    /** @return the system property as an integer, or the default if it is absent or no integer */
    public static int getIntegerSystemProperty(String name, int defaultValue) {
        return Integer.getInteger(name, defaultValue);
    }
}
