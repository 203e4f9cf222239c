/*
 * Turns one JSON rule object into a BrowserMatcherV3, or null when no rule can be built. Presence
 * and absence rules return a RequestHeaderPresenceMatcher straight away. Every other rule needs a
 * "requestHeaderValueMatcher" object, which yields either a string-pattern or a version value
 * matcher wrapped in a RequestHeaderMatcher.
 */
package com.dynatrace.agent.introspection.uem;

import com.dynatrace.agent.introspection.uem.constants.SerializationConstants;
import com.dynatrace.agent.util.json.JSONObject;
import com.dynatrace.agent.util.stringpattern.BaseStringPattern;

class BrowserMatcherV3Factory {
    static BrowserMatcherV3 fromJson(JSONObject browserMatcherJson) {
        if (browserMatcherJson == null) {
            return null;
        }

        String requestHeaderNamePattern = browserMatcherJson.queryString("requestHeaderNamePattern");
        // A missing name matcher defaults to IsPresent, so a rule with only a header name pattern
        // becomes a presence check.
        SerializationConstants.RequestHeaderValueMatcher requestHeaderNameMatcher = browserMatcherJson.queryEnum("requestHeaderNameMatcher",
                SerializationConstants.RequestHeaderValueMatcher.class,
                SerializationConstants.RequestHeaderValueMatcher.IsPresent);


        // for the presence/absence matcher, the value is not provided
        if (SerializationConstants.RequestHeaderValueMatcher.IsPresent.equals(requestHeaderNameMatcher) ||
                SerializationConstants.RequestHeaderValueMatcher.IsMissing.equals(requestHeaderNameMatcher)) {
            // The boolean is true for IsPresent and false for IsMissing; no value data is read on
            // this path.
            return new RequestHeaderPresenceMatcher(SerializationConstants.RequestHeaderValueMatcher.IsPresent.equals(requestHeaderNameMatcher),
                    requestHeaderNamePattern);
        }

        // without a header value matcher no rule can be built
        if (!browserMatcherJson.containsKey("requestHeaderValueMatcher")) {
            return null;
        }

        JSONObject requestHeaderValueMatcherJson = browserMatcherJson.queryJSONObject("requestHeaderValueMatcher");

        // Header names are always compared case-insensitively here, whatever the value settings
        // say.
        BaseStringPattern requestHeaderNameStringPattern = UemUtils.createPattern(requestHeaderNamePattern,
                                                                                  UemUtils.toStringMatch(requestHeaderNameMatcher),
                                                                                  false);
        boolean matcherApplies = requestHeaderValueMatcherJson.queryBoolean("matcherApplies");

        StringValueMatcher valueMatcher = null;
        // When both "valueMatcher" and "versionMatcher" are present, the string pattern wins and
        // the version settings are ignored.
        if (requestHeaderValueMatcherJson.containsKey("valueMatcher")) {
            valueMatcher = new BaseStringPatternWrapper(UemUtils.createPattern(requestHeaderValueMatcherJson.queryString("pattern"),
                    requestHeaderValueMatcherJson.queryEnum("valueMatcher", SerializationConstants.StringMatch.class, SerializationConstants.StringMatch.Equals),
                    requestHeaderValueMatcherJson.queryBoolean("caseSensitive")));
        } else if (requestHeaderValueMatcherJson.containsKey("versionMatcher")) {
            valueMatcher = new VersionMatcher(requestHeaderValueMatcherJson.queryEnum("versionMatcher", SerializationConstants.BrowserRestrictionComparator.class,
                    SerializationConstants.BrowserRestrictionComparator.Equals), requestHeaderValueMatcherJson.queryString("versionPrefix"),
                    requestHeaderValueMatcherJson.queryNumber("version").intValue());
        }

        // Neither key being present yields null, and BrowserInjectionSettingsV3 drops null rules
        // from its rulesets.
        if (valueMatcher == null) {
            return null;
        }

        return new RequestHeaderMatcher(requestHeaderNameStringPattern, matcherApplies, valueMatcher);
    }
}
