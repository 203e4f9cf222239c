/*
 * Holds one rule, built from JSON, that tests a single request header for presence, absence or a
 * value comparison (contains, starts, ends, equals), optionally ignoring case. It also carries the
 * behavior to apply when the rule matches. match reads the header through a HeaderGetter and hands
 * the value to matchInternal for the comparison.
 */
package com.dynatrace.agent.introspection.uem;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.shared.webrequest.HeaderGetter;
import com.dynatrace.agent.introspection.uem.constants.SerializationConstants.RequestHeaderValueMatcher;
import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.json.JSONObject;

public final class RequestHeaderRule {

	private final String requestHeaderName;
	private final boolean caseSensitive;
	private final String requestHeaderValuePattern;
	private final RequestHeaderValueMatcher requestHeaderValueMatcher;
	private final RUMSensorBehavior behavior;

	private RequestHeaderRule(final String headerName, final String pattern, final RequestHeaderValueMatcher requestHeaderValueMatcher, final boolean caseSensitive, final RUMSensorBehavior behavior) {
		requestHeaderName = headerName;
		this.caseSensitive = caseSensitive;
		// For case-insensitive rules the pattern is lowercased once here, so matchInternal only
		// has to lowercase the header value.
		requestHeaderValuePattern = caseSensitive ? pattern : pattern.toLowerCase();
		this.requestHeaderValueMatcher = requestHeaderValueMatcher;
		this.behavior = behavior;
	}

	public static RequestHeaderRule fromJson(final JSONObject json) {
		if (json == null) {
			return null;
		}

		// A null JSON object yields no rule at all. Otherwise each query supplies a fallback: an
		// empty name and pattern, Equals, and case-insensitive.
		return new RequestHeaderRule(json.queryString("requestHeaderName", ""), json.queryString("pattern", ""),
				json.queryEnum("match", RequestHeaderValueMatcher.class, RequestHeaderValueMatcher.Equals), json.queryBoolean("matchCaseSensitive", false), RUMSensorBehavior.fromJSON(json.queryJSONArray("behavior")));
	}

	@Override
	public String toString() {
		return String.format("header: '%s', pattern: %s '%s', behavior: %s", requestHeaderName, requestHeaderValueMatcher, requestHeaderValuePattern, behavior);
	}

	public boolean match(final HeaderGetter headers, final boolean debug) {
		// A null header source or a blank header name never matches, whatever the comparison mode,
		// so even an IsMissing rule needs a named header.
		if ((headers != null) && !StringUtils.isBlank(requestHeaderName)) {
			final String foundRequestHeaderValue = getRequestHeader(headers, debug);
			final boolean ret = matchInternal(foundRequestHeaderValue);
			if (ret) {
				if (debug) {
					Logger.logDebugF("uem       ", "request header '%s' with value '%s' matches requestHeaderRule %s", requestHeaderName, foundRequestHeaderValue, toString());
				}
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	private String getRequestHeader(final HeaderGetter headers, final boolean debug) {
		try {
			// Any Throwable from the header source is swallowed and turned into a null value,
			// which an IsMissing rule then counts as a match.
			return headers.getHeader(requestHeaderName);
		} catch (final Throwable t) {
			if (debug) {
				Logger.logException(Logger.LogLevel.DEBUG, "uem       ",
						"exception while request.getHeader('" + requestHeaderName + "')", t, true);
			}
		}
		return null;
	}

	private boolean matchInternal(final String requestHeaderValue) {

		// handle checking for existence/absence of header
		if (requestHeaderValueMatcher == RequestHeaderValueMatcher.IsPresent) {
			// Presence only tests for null, so an empty header value still counts as present.
			return requestHeaderValue != null;
		} else if (requestHeaderValueMatcher == RequestHeaderValueMatcher.IsMissing) {
			return requestHeaderValue == null;
		}

		// handle checking for header value
		if (requestHeaderValue == null) {
			return false;
		}

		String toMatch = requestHeaderValue;
		if (!caseSensitive) {
			toMatch = requestHeaderValue.toLowerCase();
		}
		// Only the header value is trimmed, after lowercasing. A case-insensitive Equals rule with
		// pattern "abc" matches the header " ABC ", but a pattern with surrounding spaces can
		// never equal a trimmed value.
		toMatch = StringUtils.trimSafe(toMatch);

		switch (requestHeaderValueMatcher) {
		case Contains:
			return toMatch.contains(requestHeaderValuePattern);
		case Ends:
			return toMatch.endsWith(requestHeaderValuePattern);
		case Equals:
			return toMatch.equals(requestHeaderValuePattern);
		case Starts:
			return toMatch.startsWith(requestHeaderValuePattern);
		default:
			return false;
		}
	}

	public RUMSensorBehavior getBehavior() {
		return behavior;
	}

	public String getRequestHeaderName() {
		return requestHeaderName;
	}
}
