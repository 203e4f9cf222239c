/*
 * Turns recorded host call lines into "field=value" strings. Lines that register cached strings
 * fill an id-to-string map as the scan goes, and each set...AttachmentField line yields one entry
 * whose value is cleaned according to the setter's kind. assertFields compares expected entries
 * against that list by exact string match.
 */
package com.dynatrace.agent.util.jdbc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Test helper: the attachment fields the host was handed, one "field=value" per set call, cached strings resolved. */
public final class AttachmentFields {

    /**
     * Group 1 is the string and group 2 the id returned for it. The greedy (.*) backtracks to the
     * last ", number)", so strings that contain commas stay whole.
     */
    private static final Pattern CACHED = Pattern.compile("registerCachedString\\(-?\\d+, (.*), -?\\d+\\) -> (\\d+)$");
    /**
     * Group 1 is the setter kind, empty for the plain setter. Group 2 is the field id, and group 3
     * holds the remaining arguments, if any, up to ") -> ".
     */
    private static final Pattern SET = Pattern.compile(
            "CorrelationNative\\.set(\\w*?)AttachmentField\\(-?\\d+, \\d+, (\\d+)(?:, (.*?))?\\) -> ");

    private AttachmentFields() {
    }

    /**
     * A cached-string line must come before the set line that uses its id. An id not yet seen
     * resolves to null and gives "5=null".
     */
    public static List<String> of(List<String> calls) {
        Map<String, String> cached = new HashMap<>();
        List<String> fields = new ArrayList<>();
        for (String line : calls) {
            Matcher c = CACHED.matcher(line);
            if (c.find()) {
                cached.put(c.group(2), c.group(1));
                continue;
            }
            Matcher s = SET.matcher(line);
            if (s.find()) {
                String value = s.group(3);
                if (s.group(1).equals("SqlString")) {
                    // Drops the three trailing arguments, e.g. "SELECT 1, 0, 4, true" becomes
                    // "SELECT 1".
                    value = value.replaceAll(", -?\\d+, -?\\d+, (true|false)$", "");
                } else if (s.group(1).equals("CachedString")) {
                    value = cached.get(value);
                } else if (value != null && value.contains(", ")) {
                    // Keeps the text between the first and the last ", ", e.g. "7, abc, 0" becomes
                    // "abc". A setter with no extra arguments leaves the value null.
                    value = value.substring(value.indexOf(", ") + 2, value.lastIndexOf(", "));
                }
                fields.add(s.group(2) + "=" + value);
            }
        }
        return fields;
    }

    /** Asserts that the host was handed each of the given "field=value" entries. */
    public static void assertFields(List<String> calls, String... expected) {
        List<String> fields = of(calls);
        for (String e : expected) {
            if (!fields.contains(e)) {
                throw new AssertionError("no attachment field " + e + " in " + fields + "\n" + String.join("\n", calls));
            }
        }
    }
}
