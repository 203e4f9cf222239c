package com.dynatrace.agent.constants;

import com.dynatrace.agent.util.stringpattern.StringPatternMatcher;

/**
 * Each constant pairs a match code equal to a PROTO_MATCH_* value in Constants with a matcher;
 * keep both in step when changing codes.
 */
public enum MatchType implements StringPatternMatcher {
    /**
     * The search string starts with a given pattern.
     */
    STARTS(3 /*PROTO_MATCH_STARTS*/, new AbstractStringPatternMatcher("starts") {
        @Override
        public boolean evaluate(String pattern, String str) {
            // pattern and str are not null-checked; a null str throws NullPointerException.
            return str.startsWith(pattern);
        }
    }),

    /**
     * The search string ends with a given pattern.
     */
    ENDS(4 /*PROTO_MATCH_ENDS*/, new AbstractStringPatternMatcher("ends") {
        @Override
        public boolean evaluate(String pattern, String str) {
            return str.endsWith(pattern);
        }
    }),

    /**
     * The search string contains a given pattern substring.
     */
    CONTAINS(2 /*PROTO_MATCH_CONTAINS*/, new AbstractStringPatternMatcher("contains") {
        @Override
        public boolean evaluate(String pattern, String str) {
            return str.contains(pattern);
        }
    }),

    /**
     * The search string matches a given pattern exactly.
     */
    EQUALS(1 /*PROTO_MATCH_EQUALS*/, new AbstractStringPatternMatcher("equals") {
        @Override
        public boolean evaluate(String pattern, String str) {
            // Exact, case-sensitive comparison.
            return str.equals(pattern);
        }
    });

    /**
     * Numeric code sent as the match type; independent of declaration order.
     */
    private final int protoMessage;

    private final StringPatternMatcher internalMatcher;

    MatchType(int protoMessage, StringPatternMatcher internalMatcher) {
        this.protoMessage = protoMessage;
        this.internalMatcher = internalMatcher;
    }

    @Override
    public String getDisplayName() {
        // forward to internal matcher
        return internalMatcher.getDisplayName();
    }

    /**
     * Delegates to the per-constant matcher so each constant can hold its own behavior.
     */
    @Override
    public boolean evaluate(String pattern, String str) {
        // forward to internal matcher
        return internalMatcher.evaluate(pattern, str);
    }

    /**
     * Base matcher that holds the display name; subclasses supply the matching logic.
     */
    private static abstract class AbstractStringPatternMatcher implements StringPatternMatcher {
        private final String displayName;

        AbstractStringPatternMatcher(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }
    }

    /**
     * Returns the PROTO_MATCH_* code, for example 3 for STARTS.
     */
    public int getProtoMessage() {
        return protoMessage;
    }
}
