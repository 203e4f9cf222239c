/*
 * Decides whether a request URI passes a filter built from URIFilterRule entries, working either
 * as a blacklist or as a whitelist. A URI is split at its first '?' into path and query, and a
 * rule matches when both its URI pattern and its query pattern match. Whether any rule matched is
 * then XOR-ed with the list mode. Rules come from JSON through createRuleFromJSON, which maps
 * match type names to the integer codes of URIFilterRule.
 */
package com.dynatrace.agent.introspection.shared;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.json.JSONObject;

import java.net.URI;
import java.util.Collections;
import java.util.List;

public final class URIFilter {
    private final boolean isBlackList;
    private final URIFilterRule[] rules;

    /**
     * An empty blacklist includes every URI, and mayFilterUris reports false for it.
     */
    public URIFilter() {
        this(true, Collections.<URIFilterRule> emptyList());
    }

    public URIFilter(boolean isBlackList, List<URIFilterRule> uriFilterRules) {
        this.isBlackList = isBlackList;
        // A null list becomes an empty array, so the loop in isURIIncluded never sees null.
        if (uriFilterRules == null) {
            this.rules = new URIFilterRule[0];
        } else {
            this.rules = uriFilterRules.toArray(new URIFilterRule[uriFilterRules.size()]);
        }
    }

    public static URIFilter createBlackList(List<URIFilterRule> uriFilterRules) {
        return new URIFilter(true, uriFilterRules);
    }

    public static URIFilter createWhiteList(List<URIFilterRule> uriFilterRules) {
        return new URIFilter(false, uriFilterRules);
    }

    public boolean isBlackList() {
        return this.isBlackList;
    }

    public boolean isWhiteList() {
        return !this.isBlackList;
    }

    /**
     * Returns the internal array itself, not a copy.
     */
    public URIFilterRule[] getRules() {
        return this.rules;
    }

    /**
     * False only for a blacklist with no rules, the one setup in which every URI is included; an
     * empty whitelist excludes every URI.
     */
    public boolean mayFilterUris() {
        return !this.isBlackList || this.rules.length != 0;
    }

    public boolean isURIIncluded(final URI uri, boolean debug, String logPrefix) {
        String uriString = uri.toString();
        int index = uriString.indexOf('?');
        String query = index >= 0 ? uriString.substring(index+1) : null;
        String uriWithoutQuery = index >= 0 ? uriString.substring(0, index) : uriString;
        return isURIIncluded(uriWithoutQuery, query, debug, logPrefix);
    }

    public boolean isURIIncluded(final String uri, final String queryString, boolean debug, String logPrefix) {
        boolean found = false;
        final int ruleCount = this.rules.length;
        for (int i = 0; i < ruleCount; i++) {
            final URIFilterRule rule = this.rules[i];
            if (matchesStringRule(uri, rule.uriPattern, rule.uriPatternMatch, debug, logPrefix)
                    && matchesStringRule(queryString, rule.queryPattern, rule.queryPatternMatch, debug, logPrefix)) {
                found = true;
                break;
            }
        }

        // Found XOR blacklist: a blacklist includes a URI only when no rule matched, and a
        // whitelist includes it only when some rule did.
        return found ^ this.isBlackList;
    }

    private static boolean matchesStringRule(String value, String pattern, int patternMatch, boolean debug, String logPrefix) {
        // A missing value is compared as an empty string, so an empty pattern still matches a
        // request that has no query.
        if (value == null) {
            value = "";
        }

        switch (patternMatch) {
            case URIFilterRule.MATCH_STARTS:
                return value.startsWith(pattern);
            case URIFilterRule.MATCH_ENDS:
                return value.endsWith(pattern);
            case URIFilterRule.MATCH_CONTAINS:
                return value.indexOf(pattern) > -1;
            case URIFilterRule.MATCH_EQUALS:
                return value.equals(pattern);
            // An unknown match code, such as the -1 from matchTypeStringToInt, places no
            // constraint, so that half of the rule counts as matched.
            default:
                if (debug) {
                    Logger.logDebug(logPrefix, "Unknown patternMatch " + patternMatch);
                }
                return true;
        }
    }

    public static URIFilterRule createRuleFromJSON(JSONObject jsonObject) {
        boolean ruleIsEnabled = jsonObject.queryBoolean("enabled", false);
        String uriPattern = jsonObject.queryString("uriPattern");
        String uriPatternType = jsonObject.queryString("uriPatternType");
        String queryPattern = jsonObject.queryString("queryPattern");
        String queryType = jsonObject.queryString("queryType");

        URIFilterRule uriFilterRule = null;

        // A rule is created only when it is enabled and at least one of its two patterns is
        // non-empty; otherwise the method returns null.
        if (ruleIsEnabled && !(StringUtils.isNullOrEmpty(uriPattern) && StringUtils.isNullOrEmpty(queryPattern))) {
            uriFilterRule = new URIFilterRule(uriPattern, matchTypeStringToInt(uriPatternType), queryPattern, matchTypeStringToInt(queryType));
        }

        return uriFilterRule;
    }

    public static int matchTypeStringToInt(String matchType) {
        // Case-insensitive: "Starts" and "STARTS" both give MATCH_STARTS, while null or unknown
        // text gives -1.
        String toLowerMatchType = StringUtils.nullToEmpty(matchType).toLowerCase();
        if ("starts".equals(toLowerMatchType)) {
            return URIFilterRule.MATCH_STARTS;
        } else if ("ends".equals(toLowerMatchType)) {
            return URIFilterRule.MATCH_ENDS;
        } else if ("contains".equals(toLowerMatchType)) {
            return URIFilterRule.MATCH_CONTAINS;
        } else if ("equals".equals(toLowerMatchType)) {
            return URIFilterRule.MATCH_EQUALS;
        } else {
            return -1;
        }
    }

}
