/*
 * Screens a cookie domain value by checking it with StringUtils.contains against a fixed string of
 * forbidden characters, rejecting it on a match and accepting it otherwise, with the verdict
 * logged only in debug mode.
 */
package com.dynatrace.agent.introspection.uem.utils;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.util.StringUtils;

public final class DomainUtils {
	private static final String LOGGING_PREFIX = "uem       ";

	private DomainUtils() {
	}

	// "illegal" characters
	private static final String FORBIDDEN_CHARS_FOR_COOKIEDOMAIN = "<>\"|&#;%\'";

	/**
	 * Returns true for every value that passes that one check; no other domain syntax is examined
	 * here.
	 */
	public static boolean isValidDomain(final String givenDomain, final boolean logDebug) {
		if (StringUtils.contains(givenDomain, FORBIDDEN_CHARS_FOR_COOKIEDOMAIN)) {
			if (logDebug) {
				Logger.logDebugF(LOGGING_PREFIX, Logger.Padding.ABORT,
						"DomainUtils.isValidDomain - given domain '%s' will be ignored, since its value contains forbidden characters '%s'.",
						givenDomain, FORBIDDEN_CHARS_FOR_COOKIEDOMAIN);
			}

			return false;

		}

		if (logDebug) {
			Logger.logDebugF(LOGGING_PREFIX, Logger.Padding.SUCCESS,
					"DomainUtils.isValidDomain - given domain '%s' is considered being valid.", givenDomain);
		}

		return true;
	}
}
