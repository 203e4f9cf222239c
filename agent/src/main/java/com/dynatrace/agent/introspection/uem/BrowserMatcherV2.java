/*
 * Matches a user agent string against a browser restriction made of string patterns plus an
 * optional version check. fromJSON reads the patterns and version settings and passes them to the
 * constructor. matches requires every pattern to match and then applies the version check, if one
 * was configured.
 */
package com.dynatrace.agent.introspection.uem;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.constants.SerializationConstants;
import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.json.JSONObject;
import com.dynatrace.agent.util.stringpattern.BaseStringPattern;

public final class BrowserMatcherV2 {

    /**
     * This shared empty array stands in for null patterns, so the pattern loop passes trivially
     * and only the version check remains.
     */
    private static final BaseStringPattern[] NO_PATTERNS = new BaseStringPattern[0];
    private final BaseStringPattern[] patterns;
    private final VersionMatcher versionMatcher;

    public BrowserMatcherV2(BaseStringPattern[] patterns, SerializationConstants.BrowserRestrictionComparator versionComparator,
                            String versionPrefix, int version) {
        this.patterns = (patterns != null) ? patterns : NO_PATTERNS;
        // A null comparator disables the version check entirely; fromJSON always supplies one
        // because it defaults to Equals.
        versionMatcher = (versionComparator == null) ? null : new VersionMatcher(versionComparator, versionPrefix, version);
    }

    public static BrowserMatcherV2 fromJSON(JSONObject jsonObject) {
        SerializationConstants.BrowserRestrictionComparator versionComparator = jsonObject.queryEnum("versionComparator",
                SerializationConstants.BrowserRestrictionComparator.class, SerializationConstants.BrowserRestrictionComparator.Equals);
        String versionPrefix = jsonObject.queryString("versionPrefix", null);
        // A missing "version" becomes -1, and a missing prefix stays null.
        int version = jsonObject.queryNumber("version", Integer.valueOf(-1)).intValue();


        JSONObject.JSONArray jsonPatterns = jsonObject.queryJSONArray("patterns");
        // The array is sized from the JSON element count and filled in order, so every slot is set
        // by the loop.
        BaseStringPattern[] patterns = new BaseStringPattern[jsonPatterns.size()];
        int idx = 0;
        for (Object object : jsonPatterns) {
            JSONObject patternObject = (JSONObject)object;
            // Missing fields default to an empty pattern, Equals matching and case-insensitive
            // comparison.
            String pattern = patternObject.queryString("pattern", "");
            SerializationConstants.StringMatch stringMatch = patternObject.queryEnum("matcher",
                    SerializationConstants.StringMatch.class, SerializationConstants.StringMatch.Equals);
            boolean caseSensitive = patternObject.queryBoolean("caseSensitive", false);
            patterns[idx++] = UemUtils.createPattern(pattern, stringMatch, caseSensitive);
        }

        return new BrowserMatcherV2(patterns, versionComparator, versionPrefix, version);
    }

    public boolean matches(String userAgent, boolean isDebug) {
        if (isDebug) {
            Logger.logDebugF("uem       ", "---  BrowserMatcher.matches('%s') ---", userAgent);
        }

        // The first failing pattern returns false at once, so later patterns and the version check
        // are not evaluated.
        for (BaseStringPattern pattern : patterns) {
            if (!pattern.matches(userAgent)) {
                if (isDebug) {
                    Logger.logDebugF("uem       ", "given user agent does not match pattern: ", pattern);
                }
                return false;
            }
        }

        if (isDebug) {
            Logger.logDebugF("uem       ", "given user agent matches all patterns of browserMatcher %s", this);
        }

        return (versionMatcher == null) ? true : versionMatcher.matches(userAgent, isDebug);
    }

    @Override
    public String toString() {
        String stringifiedPatterns = StringUtils.join(patterns, ",");

        // Without a version matcher, only the comma-joined patterns are printed, without the class
        // wrapper.
        return (versionMatcher == null) ? stringifiedPatterns: String.format("BrowserMatcherV2" +
                "{patterns: %s, versionMatcher: %s}", stringifiedPatterns, versionMatcher);
    }

}
