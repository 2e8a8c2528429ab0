/* Stand-in for the WindMill mediation SDK (outside code, an ad service): lenient number parsing. */
package com.velrilio.sdk.common.util;

public final class NumberUtils {
    private NumberUtils() {
    }

    /** Whole-number text, or a decimal cut to its whole part; anything else is 0. */
    public static int parseInt(String value) {
        return (int) parseDouble(value);
    }

    /** Blank or unparseable text is 0. */
    public static double parseDouble(String value) {
        try {
            return value == null ? 0 : Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
