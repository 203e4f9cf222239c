/*
 * Holds one immutable URI filter rule: a pattern for the URI without its query and a pattern for
 * the query string, each paired with a match code that tells URIFilter how to compare.
 */
package com.dynatrace.agent.introspection.shared;

public final class URIFilterRule {
    /**
     * Match codes for the pattern fields; URIFilter treats any other value, such as -1, as
     * matching everything.
     */
    public static final int MATCH_STARTS = 1;

    public static final int MATCH_ENDS = 2;

    public static final int MATCH_CONTAINS = 3;

    public static final int MATCH_EQUALS = 4;

    public final String uriPattern;
    public final int uriPatternMatch;
    public final String queryPattern;
    public final int queryPatternMatch;

    public URIFilterRule(String uriPattern, int uriPatternMatch, String queryPattern, int queryPatternMatch) {
        this.uriPattern = uriPattern;
        this.uriPatternMatch = uriPatternMatch;
        this.queryPattern = queryPattern;
        this.queryPatternMatch = queryPatternMatch;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("URIFilterRule [");
        // Null patterns are left out of the text, but both match codes are always printed, e.g.
        // URIFilterRule [uriPattern=/api, uriPatternMatch=1, queryPatternMatch=-1].
        if (uriPattern != null) {
            builder.append("uriPattern=");
            builder.append(uriPattern);
            builder.append(", ");
        }
        builder.append("uriPatternMatch=");
        builder.append(uriPatternMatch);
        builder.append(", ");
        if (queryPattern != null) {
            builder.append("queryPattern=");
            builder.append(queryPattern);
            builder.append(", ");
        }
        builder.append("queryPatternMatch=");
        builder.append(queryPatternMatch);
        builder.append("]");
        return builder.toString();
    }

}
