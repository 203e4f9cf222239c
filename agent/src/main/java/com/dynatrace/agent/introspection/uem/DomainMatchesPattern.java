/*
 * Matches when the input equals the pattern or ends with "." plus it: pattern "b.c" accepts
 * "a.b.c" but not "ab.c".
 */
package com.dynatrace.agent.introspection.uem;

import com.dynatrace.agent.util.stringpattern.StringPatternMatcher;

public final class DomainMatchesPattern implements StringPatternMatcher {

	@Override
	public String getDisplayName() {
		return "domain matches (i.e. equals(pattern) || endsWith('.' + pattern)";
	}

	@Override
	public boolean evaluate(String pattern, String input) {
		return input.equals(pattern) || input.endsWith("." + pattern);
	}

}
