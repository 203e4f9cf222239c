/*
 * Parses decimal long strings without throwing and returns a default for null, empty or malformed
 * input, 0 when none is given.
 */
package com.dynatrace.agent.util;

public final class LongUtils {
    private LongUtils() {
    }

    public static long tryParse(String str) {
        return tryParse(str, 0L);
    }

    public static long tryParse(String str, long defaultValue) {
        if (StringUtils.isNullOrEmpty(str)) {
            return defaultValue;
        }

        try {
            return Long.parseLong(str);
        } catch (NumberFormatException nfex) {
            return defaultValue;
        }
    }

    /**
     * A null boxed default becomes 0. Example: tryParse("x", (Long) null) returns 0.
     */
    public static long tryParse(String str, Long defaultValue) {
        return tryParse(str, defaultValue == null ? 0L : defaultValue.longValue());
    }
}
