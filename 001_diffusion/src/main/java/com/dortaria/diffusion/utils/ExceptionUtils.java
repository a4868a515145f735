package com.dortaria.diffusion.utils;

/**
 * Exception helpers.
 */
public final class ExceptionUtils {

    private ExceptionUtils() {
    }

    /**
     * @return whether the exception or one of its causes is of the class
     */
    public static boolean causeIs(Throwable t, Class<? extends Throwable> type) {
        for (Throwable c = t; c != null; c = c.getCause() == c ? null : c.getCause()) {
            if (type.isInstance(c)) {
                return true;
            }
        }
        return false;
    }
}
