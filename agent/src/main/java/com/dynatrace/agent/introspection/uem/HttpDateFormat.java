package com.dynatrace.agent.introspection.uem;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class HttpDateFormat {
	private HttpDateFormat() {
	}

	// full range of http date formats (one, two and three)
	private static final String[] FORMATS = new String[] { "EEE, dd MMM yyyy HH:mm:ss zzz",
			"EEEEEE, dd-MMM-yy HH:mm:ss zzz", "EEE MMMM d HH:mm:ss yyyy" };

	/**
	 * SimpleDateFormat is not thread-safe, so each thread builds and reuses its own parsers.
	 */
	private static final ThreadLocal<SimpleDateFormat[]> TL_FORMATS = new ThreadLocal<SimpleDateFormat[]>();

	private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

	public static Date parseDate(final String date) {
		SimpleDateFormat[] formats = TL_FORMATS.get();
		if (formats == null) {
			formats = new SimpleDateFormat[FORMATS.length];
			for (int i = 0; i < formats.length; i++) {
				formats[i] = new SimpleDateFormat(FORMATS[i], Locale.US);
				formats[i].setTimeZone(GMT);
			}
			TL_FORMATS.set(formats);
		}

		for (int i = 0; i < formats.length; i++) {
			// A cheap pre-filter that compares input length to pattern length. Text of other
			// lengths skips that format without trying to parse, and may yield null even when the
			// date looks valid.
			if (date.length() != FORMATS[i].length()) {
				continue;
			}
			try {
				return formats[i].parse(date);
			} catch (final ParseException ex) {
				// try the next format
			}
		}
		// Null is returned when no format parses; callers keep the original string then.
		return null;
	}

	/**
	 * add one second to the passed string date
	 *
	 * @param dateString
	 *            the date as a String
	 * @return the date with + 1 second as String, or the passed one, if the
	 *         parsing fails
	 */
	public static String addOneSec(String dateString) {
		if (null == dateString) {
			return null;
		}
		// Parsing and formatting run with the trace tag marked as introspecting, so nested calls
		// return a null tag and leave the flag alone; only the outermost call resets it in
		// finally.
		TraceTag tag = checkTag();
		if (tag != null) {
			tag.setIntrospecting(true);
		}
		try {
			Date newDate = HttpDateFormat.parseDate(dateString);
			if (newDate != null) {
				dateString = HttpDateFormat.format(new Date(HttpDateFormat.addOneSec(newDate.getTime())));
			}
			return dateString;
		} finally {
			if (tag != null) {
				tag.setIntrospecting(false);
			}
		}
	}

	/**
	 * subtracts one second from the passed string date
	 *
	 * @param dateString
	 *            the date as a String
	 * @return the date with -1 second as String, or the passed one, if the parsing fails
	 */
	public static String subtractOneSec(String dateString) {
		if (null == dateString) {
			return null;
		}
		TraceTag tag = checkTag();
		if (tag != null) {
			tag.setIntrospecting(true);
		}
		try {
			Date newDate = HttpDateFormat.parseDate(dateString);
			if (newDate != null) {
				dateString = HttpDateFormat.format(new Date(HttpDateFormat.subtractOneSec(newDate.getTime())));
			}
			return dateString;
		} finally {
			if (tag != null) {
				tag.setIntrospecting(false);
			}
		}
	}

	/**
	 * Returns null when this thread is already introspecting, so only the caller that set the flag
	 * clears it.
	 */
	private static TraceTag checkTag() {
		final TraceTag tag = TraceTagStorage.getOrCreateTraceTag();

		if (tag.isIntrospecting()) {
			return null;
		}
		return tag;
	}

	public static long addOneSec(final long time) {
		// Saturates instead of wrapping: values above Long.MAX_VALUE - 1000 are returned
		// unchanged.
		if (time > Long.MAX_VALUE - 1000) {
			return time; // would overflow
		}
		return time + 1000;
	}

	public static long subtractOneSec(final long time) {
		// keep times earlier than one second after 1970 unchanged
		if (time < 1000) {
			return time;
		}
		return time - 1000;
	}

	public static String format(final Date date) {
		// A new formatter per call avoids sharing one across threads; the output always uses the
		// first, RFC 1123-style pattern in GMT, whatever format the input had.
		final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		dateFormat.setTimeZone(GMT);
		return dateFormat.format(date);
	}
}
