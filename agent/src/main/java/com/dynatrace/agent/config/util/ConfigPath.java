/*
 * Joins two configuration path segments into one. Null becomes empty, and each segment is trimmed
 * of spaces and slashes, so exactly one slash separates two non-empty parts.
 */
package com.dynatrace.agent.config.util;

import com.dynatrace.agent.util.StringUtils;

/**
 * Helper methods to deal with configuration paths.
 */
public class ConfigPath {
    private static String sanitize(String string) {
        return string == null ? "" : StringUtils.trim(string, " /");
    }

    public static String combine(String parent, String child) {
        return combine0(sanitize(parent), sanitize(child));
    }

    /**
     * For example, ("a","b") gives "a/b", ("a","") gives "a", ("","b") gives "b", and ("","")
     * gives "".
     */
    private static String combine0(String parent, String child) {
        if (parent.length() > 0 && child.length() > 0) {
            return parent + "/" + child;
        }
        if (parent.length() > 0) {
            return parent;
        }
        return child;
    }
}
