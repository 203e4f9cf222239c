package com.dynatrace.agent.util.jdbc.urlparser;

import com.dynatrace.agent.util.StringUtils;

/**
 * Contains various methods for parsing URLs.
 *
 */
public final class UrlParsingUtil {

	private UrlParsingUtil() {
		// do not allow instantiation
	}

	/**
	 * Extract the values of all occurrences of key=(value) or key =(value).
	 *
	 * @return String containing the extracted values separated by semicolon
	 */
	public static String extractRacValues(String url, String lowerUrl, String key) {
		StringBuilder values = new StringBuilder();

		// The key is matched against lowerUrl, so the caller passes it already lower-cased; values
		// are cut from url at the same indices, so both strings must have the same length.
		String keyEquals = key + "=";
		String keyBlankEquals = key + " =";
		boolean keyFound = false;
		boolean keyFoundAtLeastOnce = false;

		int startIndex = 0;

		do {
			int indexOfValue = -1;

			keyFound = false;
			int indexOfKey = lowerUrl.indexOf(keyEquals, startIndex);

			if (indexOfKey >= 0) { // found it
				keyFound = true;

				indexOfValue = indexOfKey + keyEquals.length();
				// Resume past the value start even when no closing parenthesis is found, so the
				// loop still advances and terminates.
				startIndex = indexOfValue + 1;
			} else { // try with blank
				indexOfKey = lowerUrl.indexOf(keyBlankEquals, startIndex);

				if (indexOfKey >= 0) {
					keyFound = true;

					indexOfValue = indexOfKey + keyBlankEquals.length();
					startIndex = indexOfValue + 1;
				}
			}

			if (keyFound) {
				keyFoundAtLeastOnce = true;

				// A value runs up to the next ')', e.g. "host=(db1 )" yields "db1"; with no ')'
				// the occurrence is counted but adds no value.
				int indexOfClosingParenthesis = lowerUrl.indexOf(')', indexOfValue);

				if (indexOfClosingParenthesis >= 0) {
					String value = url.substring(indexOfValue, indexOfClosingParenthesis).trim();
					values.append(value);
					values.append(';');

					startIndex = indexOfClosingParenthesis + 1;
				}
			}
		} while (keyFound);

		// Returns "" rather than null when the key occurred but no value had a closing
		// parenthesis.
		if (keyFoundAtLeastOnce) {
			if (values.length() > 0) {
				// remove last ; semicolon
				values.deleteCharAt(values.length() - 1);
			}
			// remove [ ] parenthesis from the values
			return StringUtils.remove(values, "[]").toString();
		} else { // did not find key=, return null
			return null;
		}
	}

	public static String hidePassword(String url) {
		if (url == null) {
			return url;
		}

		String ret;
		if ((ret = hidePasswordParameter(url)) != null) { // OK
			return ret;
		}
		if ((ret = hidePasswordOracle(url)) != null) { // OK
			return ret;
		}

		// Return the url as-is
		return url;
	}

	private static String hidePasswordParameter(String url) {
		String prefix = "password=";
		// Matching is case-sensitive; "PASSWORD=" is not masked here.
		int i = url.indexOf(prefix);
		if (i == -1) {
			return null;
		}
		// The value ends at the next ';' or at the end of the URL, e.g. "a;password=x;b" becomes
		// "a;password=***;b".
		int j = url.indexOf(';', i + 1);
		if (j == -1) {
			j = url.length();
		}
		return mask(url, i + prefix.length(), j);
	}

	private static String hidePasswordOracle(String url) {
		String jdbcPrefix = "jdbc:";
		String oraclePrefix = "oracle:thin:";
		if (!url.startsWith(jdbcPrefix) && !url.contains(oraclePrefix)) {
			return null;
		}

		// Runs on any URL starting with "jdbc:", so pos can be -1 here; the slash search then
		// starts at index 11, not after the prefix.
		int pos = url.indexOf(oraclePrefix);
		int i = url.indexOf('/', pos + oraclePrefix.length());
		if (i == -1) {
			return null;
		}
		int j = url.indexOf('@', i + 1);
		if (j == -1) {
			return null;
		}

		return mask(url, i + 1, j);
	}

	/**
	 * Replaces url[start, end) with "***"; requires 0 <= start <= end <= url.length().
	 */
	private static String mask(String url, int start, int end) {
		String mask = "***";
		int length = url.length();
		StringBuilder buf = new StringBuilder(length);
		buf.append(url, 0, start);
		buf.append(mask);
		buf.append(url, end, length);

		return buf.toString();
	}

	/**
	 * Parses the subprotocol from the given url. E.g. for jdbc:oracle:thin:SCOTT/TIGER@myhost:1521:orcl, subprotocol = oracle
	 *
	 * @return "oracle" in this case. returns null if none is found (e.g. if the URL does not start with jdbc)
	 */
	public static String parseSubProtocolFromUrl(String url) {
		if (url == null)
			return null;

		// Requires the first colon-separated segment to be exactly "jdbc".
		String protocol = StringUtils.prefix(url, ':');
		if (!"jdbc".contentEquals(protocol)) {
			return null;
		}
		String subprotocol = StringUtils.suffix(url, ':');
		// Yields null when the segment after "jdbc:" is empty, e.g. "jdbc::x".
		return StringUtils.emptyToNull(StringUtils.prefix(subprotocol, ':'));
	}

}
