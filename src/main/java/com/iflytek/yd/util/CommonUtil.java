package com.iflytek.yd.util;

/**
 * Checks and conversions of the engines' string parameters.
 */
public class CommonUtil {

    /** A missing or malformed number counts as 0. */
    public static int toInt(String value) {
        try {
            // Padding is trimmed. null and values outside the int range, such as "3000000000",
            // also give 0.
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean isEmpty(String value) {
        // A value of only spaces is not empty.
        return value == null || value.length() == 0;
    }
}
