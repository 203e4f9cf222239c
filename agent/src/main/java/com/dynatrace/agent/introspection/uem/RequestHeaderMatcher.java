/*
 * Matches a request when some header whose name fits a name pattern also has a value accepted by a
 * value matcher. The applicability flag does not affect that test; it is only reported back
 * through matcherApplies.
 */
package com.dynatrace.agent.introspection.uem;

import com.dynatrace.agent.introspection.uem.apiobjects.UemServletRequestWrapperInterface;
import com.dynatrace.agent.util.stringpattern.BaseStringPattern;

import java.util.Map;

class RequestHeaderMatcher extends BrowserMatcherV3 {
	final BaseStringPattern headerNamePattern;
	final boolean valueMatcherApplies;
	final StringValueMatcher valueMatcher;

	RequestHeaderMatcher(final BaseStringPattern headerNamePattern, final boolean valueMatcherApplies,
			final StringValueMatcher valueMatcher) {
		this.headerNamePattern = headerNamePattern;
		this.valueMatcherApplies = valueMatcherApplies;
		this.valueMatcher = valueMatcher;
	}

	@Override
	public boolean matchesInternal(final UemServletRequestWrapperInterface request) {
		// Scans every header. The first header that passes both the name pattern and the value
		// matcher ends the scan with true. If no header passes both, including when the request
		// has no headers, the result is false.
		for (final Map.Entry<String, String> entry : request.getAllRequestHeaders().entrySet()) {
			if (!headerNamePattern.matches(entry.getKey())) {
				continue;
			}
			final boolean matched = valueMatcher.matches(entry.getValue(), false);
			if (matched) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return "RequestHeaderMatcher [" + "headerNamePattern: " + headerNamePattern + ", valueMatcherApplies: "
				+ valueMatcherApplies + ", valueMatcher: " + valueMatcher + "]";
	}

	@Override
	boolean matcherApplies() {
		return valueMatcherApplies;
	}
}
