package com.dynatrace.agent.introspection.uem.statecookie;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.UemIntrospectionHelper;
import com.dynatrace.agent.util.StringUtils;

/**
 * Checks on the parts of the state cookie: session ids and keys read from a cookie, and the
 * serialized value before it is written to a response or handed on.
 */
public final class StateCookieUtils {

	private StateCookieUtils() {
	}

	/**
	 * A session id is non-empty and made of ASCII letters and digits only, like the generated ones;
	 * in particular it holds none of the separators of the cookie formats.
	 */
	public static boolean isValidSession(String session) {
		return isAsciiAlphanumeric(session);
	}

	/**
	 * A key of an entry this agent does not know is kept only if it is non-empty and made of ASCII
	 * letters and digits, so it is written back unchanged by every format.
	 */
	public static boolean isValidKey(String key) {
		return isAsciiAlphanumeric(key);
	}

	/**
	 * Returns the serialized value if each of its characters may stand in a cookie value (RFC 6265
	 * cookie-octet), else null. A null value stays null.
	 */
	public static String validate(String value) {
		if (value == null) {
			return null;
		}
		for (int i = 0; i < value.length(); i++) {
			final char c = value.charAt(i);
			// Rejects controls and space (up to 0x20), DEL and anything non-ASCII (0x7F and
			// above), as well as double quote, comma, semicolon and backslash. "a=b;c" fails at
			// index 3.
			if (c <= 0x20 || c >= 0x7F || c == '"' || c == ',' || c == ';' || c == '\\') {
				if (UemIntrospectionHelper.isDebug()) {
					Logger.logDebugF("uem       ", "state cookie value '%s' holds the invalid character at index %d; dropped", value, i);
				}
				// The whole value is dropped. Nothing is escaped or cut off.
				return null;
			}
		}
		return value;
	}

	private static boolean isAsciiAlphanumeric(String value) {
		// Null and empty both count as invalid.
		if (StringUtils.isNullOrEmpty(value)) {
			return false;
		}
		for (int i = 0; i < value.length(); i++) {
			final char c = value.charAt(i);
			// Explicit ranges, because Character.isLetterOrDigit would also admit non-ASCII
			// letters and digits.
			if (!((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'))) {
				return false;
			}
		}
		return true;
	}
}
