/* Stand-in for the Velmera ad SDK (outside code, an ad service): value helpers. */
package com.velmera.utils;

public final class VelmeraUtils {
    private VelmeraUtils() {
    }

    /** A number's int value, a numeric string parsed, anything else 0. */
    public static int safeToInt(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return value == null ? 0 : (int) Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
