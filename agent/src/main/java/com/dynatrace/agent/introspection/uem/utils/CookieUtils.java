/*
 * Turns a latency cookie value into an int by parsing its leading number, and returns -1 when the
 * value is null, empty or yields no parsable number.
 */
package com.dynatrace.agent.introspection.uem.utils;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.util.StringUtils;

public final class CookieUtils {

	private static final String LOGGING_PREFIX = "uem       ";

	/**
	 * Missing and malformed cookies both map to this value, so callers cannot tell those two cases
	 * apart.
	 */
	private static final int LATENCY_COOKIE_FALLBACK = -1;

	private CookieUtils() {
	}

	public static int parseLatencyCookie(final String latencyCookie, final boolean isDebug) {
		if (StringUtils.isNullOrEmpty(latencyCookie)) {
			if (isDebug) {
				Logger.logDebugF(LOGGING_PREFIX,
						"CookieUtils.parseLatencyCookie: given latencyCookie is null or empty. Will default to '%s'",
						LATENCY_COOKIE_FALLBACK);
			}

			return LATENCY_COOKIE_FALLBACK;
		}

		String prefix;

		// without a '|' separator the number is terminated by 'p'
		if (latencyCookie.indexOf('|') == -1) {
			prefix = StringUtils.prefix(latencyCookie, 'p');
		} else {
			// Whenever a '|' occurs it is used as the terminator, even if a 'p' appears earlier in
			// the value.
			prefix = StringUtils.prefix(latencyCookie, '|');
		}
		try {
			int ret = Integer.parseInt(prefix);

			if (isDebug) {
				Logger.logDebugF(LOGGING_PREFIX, "CookieUtils.parseLatencyCookie: '%s' ==> %d", latencyCookie, ret);
			}

			return ret;
		} catch (NumberFormatException e) {
			if (isDebug) {
				Logger.logDebugF(LOGGING_PREFIX,
						"CookieUtils.parseLatencyCookie: NFE when parsing cookie value '%s' : %s", latencyCookie,
						e.getMessage());
			}

			return LATENCY_COOKIE_FALLBACK;
		}
	}
}
