package com.dortaria.diffusion.utils;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

/** Rules on properties. A set of strings is written in one property as its members joined by commas. */
public final class PropertyUtils {
    private PropertyUtils() {
    }

    /** @return the set a property holds (empty for null or "") */
    public static Set<String> stringToSet(String value) {
        final Set<String> result = new TreeSet<>();
        if (value != null && !value.isEmpty()) {
            Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty()).forEach(result::add);
        }
        return result;
    }

    /** @return the set as a property value, its members sorted */
    public static String setToString(Set<String> set) {
        return String.join(",", new TreeSet<>(set));
    }

    /** @return whether the server fixes the property: its name starts with '$' */
    public static boolean isFixedSessionProperty(String name) {
        return name.startsWith("$");
    }
}
