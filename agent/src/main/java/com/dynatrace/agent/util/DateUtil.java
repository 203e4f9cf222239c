package com.dynatrace.agent.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date formatting for log lines.
 */
public final class DateUtil {

	private DateUtil() {
	}

	/**
	 * Milliseconds since the epoch as UTC date and time, e.g. "2024-01-31T13:45:00.123Z".
	 */
	public static String formatEpoch(long epochMillis) {
		// SimpleDateFormat isn't thread-safe, so each call gets its own
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		// Without this the default zone would be used while the pattern still prints a literal Z.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(epochMillis));
	}
}
