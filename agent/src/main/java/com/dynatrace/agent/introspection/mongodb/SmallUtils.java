/*
 * Static, stateless helpers used by the MongoDB introspection: trimming strings, null-tolerant
 * casts of driver values, counting results and looking up a key across two maps.
 */
package com.dynatrace.agent.introspection.mongodb;

import java.util.Collection;
import java.util.Map;

public final class SmallUtils {
    private static final String DOT_DOT_DOT = "...";
    private static final String QUERY_EMPTY = "{ }";

    /**
     * A cut result is exactly maxlen long. For example, a 10-character string with maxlen 6 keeps
     * 3 characters plus "...", giving 6.
     */
    public static String truncateWithDots(String string, int maxlen) {
        return string.length() <= maxlen
                ? string
                : string.substring(0, maxlen - DOT_DOT_DOT.length()) + DOT_DOT_DOT;
    }

    public static String truncateWithoutDots(String s, int maxLength){
        if (s.length() <= maxLength) return s;
        return s.substring(0, maxLength);
    }

    /**
     * Substitutes the literal "{ }" for a null query so that there is always text to show.
     */
    public static Object maskEmptyQuery(Object query) {
        return query != null ? query : QUERY_EMPTY;
    }

    public static Object maskEmptyResult(Object result) {
        return isNullOrEmpty(result) ? null : result;
    }

    /**
     * True for null and for any object that is not a Map, not only for empty maps.
     */
    public static boolean isNullOrEmpty(Object query) {
        Map<?, ?> map = asMap(query);
        return map == null || map.isEmpty();
    }

    public static Map<?, ?> asMap(Object object) {
        return (object instanceof Map) ? (Map<?, ?>) object : null;
    }

    public static Number asNumber(Object object) {
        return (object instanceof Number) ? (Number) object : null;
    }

    public static String asString(Object value) {
        return (value != null) ? value.toString() : null;
    }

    /**
     * Null counts as 0, arrays and collections count by their size, and any other single object
     * counts as 1.
     */
    public static int getCount(Object dbObject) {
        if (dbObject == null) {
            return 0;
        } else if (dbObject instanceof Object[]) {
            return ((Object[]) dbObject).length;
        } else if (dbObject instanceof Collection) {
            return ((Collection) dbObject).size();
        } else {
            return 1;
        }
    }

    /**
     * Caps large values; for example, 3000000000L gives 2147483647.
     */
    public static int intFromLongClampedToIntMax(long value) {
        return value <= Integer.MAX_VALUE ? (int) value : Integer.MAX_VALUE;
    }

    /**
     * map0 takes precedence. A null value in map0 falls through to map1, so a null value and a
     * missing key are treated alike.
     */
    public static Object lookupValue(String key, Map<?, ?> map0, Map<?, ?> map1) {
        if (map0 != null) {
            Object value0 = map0.get(key);
            if (value0 != null) {
                return value0;
            }
        }
        if (map1 != null) {
            Object value1 = map1.get(key);
            if (value1 != null) {
                return value1;
            }
        }
        return null;
    }

    /**
     * Mutable holder that lets a callee hand an object back to its caller through a parameter.
     */
    public static final class CallByRefHelper {
        public Object ref = null;
    }

    private SmallUtils() {
    }
}
