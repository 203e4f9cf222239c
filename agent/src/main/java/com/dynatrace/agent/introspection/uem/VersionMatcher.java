/*
 * Matches a header value against a version rule. It finds the last occurrence of a lowercase
 * prefix, parses the digits that follow and compares them with the configured version. A missing
 * comparator or prefix makes every value match. A prefix that is absent from the value, or a
 * number that cannot be parsed, makes the match fail.
 */
package com.dynatrace.agent.introspection.uem;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.constants.SerializationConstants;

class VersionMatcher implements StringValueMatcher {

	private final SerializationConstants.BrowserRestrictionComparator versionComparator;
	private final String versionPrefix;
	private final int version;

	VersionMatcher(SerializationConstants.BrowserRestrictionComparator versionComparator, String versionPrefix, int version) {
		this.versionComparator = versionComparator;

		// versionPrefix is set to lower case, userAgent is search for lower case equivalent
		this.versionPrefix = versionPrefix == null || versionPrefix.length() == 0 ? null : versionPrefix.toLowerCase();
		this.version = version;
	}

	/**
	 * headerValue must be non-null because it is lowercased. For example, prefix "Chrome/" with
	 * GreaterEquals and version 90 parses 91 from "... Chrome/91.0", so it matches.
	 */
	public boolean matches(String headerValue, boolean isDebug) {
		if (versionComparator == null || versionPrefix == null) {
			if (isDebug) {
				Logger.logDebugF("uem       ", "no versionComparator or versionPrefix available; browserMatcher %s will apply", this);
			}
			return true;
		}

		int foundVersion = getVersion(headerValue.toLowerCase(), isDebug);
		if (isDebug) {
			Logger.logDebugF("uem       ", "parsed version %d from headerValue (using version prefix '%s')", foundVersion, versionPrefix);
		}
		if (foundVersion == -1) {
			return false;
		}

		boolean ret = false;
		switch (versionComparator) {
		case GreaterEquals:
			ret = foundVersion >= version;
			break;
		case LessEquals:
			ret = foundVersion <= version;
			break;
		default: // defaults to equals
			// Equals and any other comparator constant both use exact equality.
			ret = foundVersion == version;
		}

		if (isDebug) {
			Logger.logDebugF(
				"uem       ",
				"foundVersion %d %s givenVersion %d evaluates to %b",
				foundVersion,
				versionComparator.toString(),
				version,
				ret);
		}
		return ret;
	}

	private int getVersion(String userAgent, boolean isDebug) {

		// we take the last occurrence of the versionPrefix.
		int idx = userAgent.lastIndexOf(versionPrefix);
		if (idx == -1) {
			if (isDebug) {
				Logger.logDebugF("uem       ", "version prefix '%s' not found in headerValue; return -1", versionPrefix);
			}
			return -1;
		}

		idx += versionPrefix.length();
		// The digits run from just after the prefix up to the first non-digit, or to the end when
		// -1. If no digit follows, or the digits overflow an int, parseInt throws and -1 is
		// returned.
		int endIdx = findNextNonNumeric(userAgent, idx);
		try {
			String toParse = endIdx == -1 ? userAgent.substring(idx) : userAgent.substring(idx, endIdx);
			return Integer.parseInt(toParse);
		} catch (NumberFormatException numfex) {
			if (isDebug) {
				Logger.logDebugF("uem       ", "NumberFormatException while trying to parse version from headerValue (using prefix '%s')", versionPrefix);
				Logger.logException(Logger.LogLevel.DEBUG, "uem       ", numfex.getMessage(), numfex);
			}
			return -1;
		}
	}

	/**
	 * Returns the index of the first character at or after start that is not an ASCII digit, or -1
	 * when only digits remain.
	 */
	private static int findNextNonNumeric(String version, int start) {
		for (int i = start; i < version.length(); i++) {
			char ch = version.charAt(i);
			if (ch < '0' || ch > '9') {
				return i;
			}
		}
		return -1;
	}

	@Override
	public String toString() {
		return String.format("VersionMatcher{versionComparator: %s, version: %d, versionPrefix: %s}", versionComparator, version, versionPrefix);
	}
}
