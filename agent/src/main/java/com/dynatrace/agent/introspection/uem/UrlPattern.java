/*
 * Matches a URL case-insensitively as three separate patterns for host, URI and query, each with
 * its own match type. It reports a match only when the pattern is enabled and all three parts
 * match, so a disabled pattern matches nothing.
 */
package com.dynatrace.agent.introspection.uem;

import com.dynatrace.agent.constants.MatchType;
import com.dynatrace.agent.util.stringpattern.BaseStringPattern;
import com.dynatrace.agent.util.stringpattern.CaseInsensitiveStringPattern;

public final class UrlPattern {
	private final boolean enabled;
	private final BaseStringPattern hostPattern;
	private final BaseStringPattern uriPattern;
	private final BaseStringPattern queryPattern;

	public UrlPattern(boolean enabled, String host, MatchType hostMatcher, String uri, MatchType uriMatcher, String query, MatchType queryMatcher) {
		this.enabled = enabled;
		this.hostPattern = new CaseInsensitiveStringPattern(host, hostMatcher);
		this.uriPattern = new CaseInsensitiveStringPattern(uri, uriMatcher);
		this.queryPattern = new CaseInsensitiveStringPattern(query, queryMatcher);
	}

	boolean matches(String host, String uri, String query) {
		// Evaluation short-circuits, so a disabled pattern never consults its string patterns.
		return enabled && hostPattern.matches(host) && uriPattern.matches(uri) && queryPattern.matches(query);
	}

}
