/*
 * Tags ETags with an application's suffix, either appended or placed before a closing double
 * quote. The same helpers strip it from incoming ETags and check for its presence. Date-based
 * ETags are built from epoch seconds so that a later If-None-Match value can be compared with one
 * rebuilt from If-Modified-Since.
 */
package com.dynatrace.agent.introspection.uem;

import java.util.Date;

public final class ETagUtils {

	private ETagUtils () {
		
	}

	public static boolean wasETagModified(ApplicationConfiguration appConfig, String etag) {
		if ((etag == null) || (appConfig.etagSuffix == null)) {
			return false;
		}

		// Both the quoted and unquoted forms count, matching the two shapes modifyOutgoingETag
		// produces.
		return ((etag.endsWith(appConfig.etagSuffix + "\"")) ||
				(etag.endsWith(appConfig.etagSuffix)));
	}

	public static String modifyOutgoingETag(ApplicationConfiguration appConfig, String etag) {

		if (etag == null) {
			return '"' + appConfig.etagSuffix + '"';
		}

		String rv;
		if (etag.endsWith("\"")) {
			// The suffix goes inside the closing quote: "abc" with suffix -x becomes "abc-x",
			// still quoted.
			rv = etag.substring(0, etag.length() - 1);
			rv += appConfig.etagSuffix;
			rv += "\"";
		} else {
			rv = etag + appConfig.etagSuffix;
		}

		return rv;
	}

	public static String modifyIncomingETag(ApplicationConfiguration appConfig, String etag) {

		if (etag == null) return etag;

		if (etag.endsWith(appConfig.etagSuffix + "\"")) {
			// Reverses modifyOutgoingETag: the quoted "abc-x" loses the suffix and the closing
			// quote, which is then restored, giving the quoted "abc".
			return etag.substring(0, etag.length() - appConfig.etagSuffix.length() - 1) + "\"";
		} else if (etag.endsWith(appConfig.etagSuffix)) {
			return etag.substring(0, etag.length() - appConfig.etagSuffix.length());
		} else {
			return etag;
		}
	}

	private static String createOutgoingETagFromDate(ApplicationConfiguration appConfig, String value) {
		if (value == null) { return null; }

		Date date = HttpDateFormat.parseDate(value);

		if (date == null) {
			// failed to parse date - return an ETag consisting of the suffix only
			return modifyOutgoingETag(appConfig, null);
		} else {
			return createOutgoingETagFromDate(appConfig, date.getTime());
		}
	}

	public static String createOutgoingETagFromDate(ApplicationConfiguration appConfig, long time) {
		// Milliseconds are cut to whole seconds, so 1500999 ms yields "1500" plus the suffix.
		return modifyOutgoingETag(appConfig, '"' + String.valueOf(time / 1000) + '"');
	}

	public static boolean wasETagCreated(ApplicationConfiguration appConfig, String match, String modifiedSince) {
		// The expected value is rebuilt from modifiedSince after HttpDateFormat.addOneSec; if that
		// cannot be parsed, the expected ETag is the quoted suffix alone.
		String dateETag = createOutgoingETagFromDate(appConfig, HttpDateFormat.addOneSec(modifiedSince));
		return match.equals(dateETag);
	}

	public static boolean isETagged(ApplicationConfiguration appConfig, String match) {
		if (match == null || appConfig == null) { return false; }

		return match.indexOf(appConfig.etagSuffix) > -1;
	}

}
