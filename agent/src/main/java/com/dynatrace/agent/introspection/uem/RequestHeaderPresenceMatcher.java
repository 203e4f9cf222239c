/*
 * Matches a request on whether one named header is present, where present means a non-null,
 * non-empty value.
 */
package com.dynatrace.agent.introspection.uem;

import com.dynatrace.agent.introspection.uem.apiobjects.UemServletRequestWrapperInterface;
import com.dynatrace.agent.util.StringUtils;

class RequestHeaderPresenceMatcher extends BrowserMatcherV3 {
	final boolean shouldBePresent;
	final String requestHeaderName;

	RequestHeaderPresenceMatcher(final boolean shouldBePresent, final String requestHeaderName) {
		this.shouldBePresent = shouldBePresent;
		this.requestHeaderName = requestHeaderName;
	}

	@Override
	public boolean matchesInternal(final UemServletRequestWrapperInterface request) {
		// Empty counts as absent. With shouldBePresent true, a value "" makes isNullOrEmpty true,
		// and true != true is false, so there is no match.
		return StringUtils.isNullOrEmpty(request.getRequestHeader(requestHeaderName)) != shouldBePresent;
	}

	@Override
	boolean matcherApplies() {
		return true;
	}

}
