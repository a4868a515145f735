package com.dortaria.diffusion.utils;

import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

/** Operations on session property maps. */
public final class ServerPropertyUtils {
    private ServerPropertyUtils() {
    }

    /** @return the old value (null for an added property) of every property whose value differs */
    public static Map<String, String> diffSessionProperties(Map<String, String> oldProperties,
        Map<String, String> newProperties) {
        final Set<String> names = new HashSet<>(oldProperties.keySet());
        names.addAll(newProperties.keySet());
        final Map<String, String> result = new HashMap<>();
        for (String name : names) {
            if (!Objects.equals(oldProperties.get(name), newProperties.get(name))) {
                result.put(name, oldProperties.get(name));
            }
        }
        return result;
    }

    /** Puts into the target each property of the overwrite that the predicate allows. */
    public static void updateSessionProperties(Map<String, String> target, Map<String, String> overwrite,
        Predicate<String> allowed) {
        overwrite.forEach((name, value) -> {
            if (allowed.test(name) && value != null) {
                target.put(name, value);
            }
        });
    }

    /** @return whether a client may set the property: the server does not fix it */
    public static boolean isSettableSessionProperty(String name) {
        return !PropertyUtils.isFixedSessionProperty(name);
    }

    /**
     * @return the value of a topic's _CREATOR property for a topic the principal creates
     */
    public static String encodeCreator(AuthenticatedPrincipal principal) {
        return principal.getPrincipal();
    }
}
