package com.dortaria.diffusion.utils;

/**
 * Reads system properties that tune the server.
 */
public final class ConfigurationUtils {

    private ConfigurationUtils() {
    }

    /**
     * @param name the property's name
     * @return the property's value, or null if it is not set
     */
    public static String getSystemProperty(String name) {
        return System.getProperty(name);
    }

    /**
     * @param name the property's name
     * @return true if the property is set to "true", ignoring case
     */
    public static boolean getBooleanSystemProperty(String name) {
        return Boolean.parseBoolean(System.getProperty(name));
    }

    /**
     * @param name the property's name
     * @param defaultValue the value if the property is not set or not a number
     * @return the property's value as an integer
     */
    public static int getIntegerSystemProperty(String name, int defaultValue) {
        return Integer.getInteger(name, defaultValue);
    }
}
