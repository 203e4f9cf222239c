/*
 * Decides whether a request belongs to an application by comparing its URL or host against one
 * configured pattern using one of several matchers. fromJson builds a rule from JSON and fills in
 * defaults. The constructor fixes the pattern's case once. The public matches rejects nulls,
 * delegates to the private matches and logs the outcome. The withinDomain matcher compares the
 * host whatever the target is, and getTargetProtoNumber reports the target the same way.
 */
package com.dynatrace.agent.introspection.uem;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.constants.SerializationConstants;
import com.dynatrace.agent.util.json.JSONObject;

public class ApplicationDetectionRule {

    private final String targetServicePattern;
    private final SerializationConstants.ApplicationMatchTarget target;
    private final SerializationConstants.ApplicationDetectionMatcher matcher;
    private final String stringPattern;
    private final boolean caseSensitive;

    /**
     * Reads targetServicePattern from the top level and the other four settings from the nested
     * filterConfig object. Absent values default to an empty pattern, the contains matcher,
     * case-insensitive matching and the url target.
     */
    public static ApplicationDetectionRule fromJson(JSONObject jsonObject) {
        return new ApplicationDetectionRule(
                jsonObject.queryString("targetServicePattern"),
                jsonObject.queryJSONObject("filterConfig").queryString("domain", ""),
                jsonObject.queryJSONObject("filterConfig").queryEnum("domainMatch", SerializationConstants.ApplicationDetectionMatcher.class, SerializationConstants.ApplicationDetectionMatcher.contains),
                jsonObject.queryJSONObject("filterConfig").queryBoolean("caseSensitive", false),
                jsonObject.queryJSONObject("filterConfig").queryEnum("target", SerializationConstants.ApplicationMatchTarget.class, SerializationConstants.ApplicationMatchTarget.url)
        );
    }

    public ApplicationDetectionRule(String targetServicePattern, String matchingPattern, SerializationConstants.ApplicationDetectionMatcher matcher, boolean caseSensitive, SerializationConstants.ApplicationMatchTarget target) {
        this.targetServicePattern = targetServicePattern;
        this.matcher = matcher;
        this.target = target;
        this.caseSensitive = caseSensitive;
        // When matching is case-insensitive the pattern is lowercased here, so "Example.COM" is
        // stored and returned by getMatchingPattern as "example.com". matchingPattern must then be
        // non-null, or toLowerCase throws.
        this.stringPattern = caseSensitive ? matchingPattern : matchingPattern.toLowerCase();
    }

    public String getTargetServicePattern() {
        return targetServicePattern;
    }

    public String getMatchingPattern() {
        return stringPattern;
    }

    public SerializationConstants.ApplicationDetectionMatcher getApplicationDetectionMatcher() {
        return matcher;
    }

    private boolean matches(String url, String host) {
        // The host is compared when the target is domain or the matcher is withinDomain; every
        // other combination compares the full URL.
        String matchingTarget = (target == SerializationConstants.ApplicationMatchTarget.domain || matcher == SerializationConstants.ApplicationDetectionMatcher.withinDomain) ? host : url;

        if (matchingTarget == null) { return false; }

        switch (matcher) {
            case contains:
                return matchingTarget.contains(stringPattern);
            case ends:
                return matchingTarget.endsWith(stringPattern);
            case equals:
                return matchingTarget.equals(stringPattern);
            case starts:
                return matchingTarget.startsWith(stringPattern);
            case withinDomain:
                // Accepts the host itself or any subdomain: pattern "example.com" matches
                // "example.com" and "shop.example.com" but not "myexample.com", because of the
                // leading dot.
                return matchingTarget.equals(stringPattern) || matchingTarget.endsWith("." + stringPattern);
            default:
                return false;
        }
    }

    public boolean matches(String url, String host, boolean isDebug) {
        // Both values are required even though only one is compared, so a null in either gives
        // false.
        if (url == null || host == null) {
            if (isDebug)
            {
                Logger.logDebug("uem       ", "ApplicationDetectionConfiguration.matches: neither url nor host must be null");
            }
            return false;
        }

        boolean result = this.matches(url, host);

        if (isDebug)
        {
            Logger.logDebug("uem       ", "URL " + url + " matching detection config '" + this.toString() + "': " + result);
        }

        return result;
    }

    @Override
    public String toString() {
        return matcher.toString() + " '" + this.getMatchingPattern() + "' for targetServicePattern " + targetServicePattern;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public int getTargetProtoNumber() {
        // Mirrors the choice in matches: withinDomain always compares the host, so it reports the
        // domain target's number whatever target is configured.
        return (matcher == SerializationConstants.ApplicationDetectionMatcher.withinDomain) ?
                SerializationConstants.ApplicationMatchTarget.domain.getProtoNumber() :
                target.getProtoNumber();
    }

    public SerializationConstants.ApplicationMatchTarget getApplicationMatchTarget() {
        return target;
    }

}
