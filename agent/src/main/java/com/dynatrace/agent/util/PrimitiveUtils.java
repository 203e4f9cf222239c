package com.dynatrace.agent.util;

/**
 * Some utility methods for primitive values.
 *
 */
public class PrimitiveUtils {
	
	/** You can't instantiate me. */
	private PrimitiveUtils() {}
	
	/**
	 * Parses a positive int size from a String. Numbers beyond Integer.MAX_VALUE are not detected.
	 *
	 * @param value String to parse. Should not contain +/-.
	 * @return the parsed int or -1 if the argument is not a properly formed unsigned int String.
	 */
	public static int parseUnsignedInt(CharSequence value) {
		// An empty sequence returns 0, not -1.
		if (value == null) return -1;
		int ret = 0;
		for (int i = 0, len = value.length(); i < len; i++) {
			final int n = digit(value.charAt(i));
			if (n == -1) return -1;
			// Overflow is not checked: "4294967296" wraps around to 0.
			ret = 10 * ret + n;
		}
		return ret;
	}

	/** @return its argument as an int or -1 if the char is not a digit. */
	private static int digit(int c) {
		return '0' <= c && c <= '9' ? c - '0' : -1;
	}
	
	/**
	 * Checks to see that a string is a string representation of an int.
	 *
	 * @param str to analyse
	 * @return boolean
	 */
	public static boolean isValidInt(String str) {
		if (StringUtils.isBlank(str)) return false;
		str = str.trim(); // just to be safe
		// A lone "-" passes this check and returns true, because no digit follows it.
		for (int i = (str.startsWith("-") ? 1 : 0), sz = str.length(); i < sz; ++i) {
			if (digit(str.charAt(i)) == -1) return false;
		}
		return true;
	}
	
	/***
	 * Signals that one int value primitive is greater than, less than or equal to another.
	 * <p>
	 * This method is easier to use and more efficient than {@link Integer#compareTo(Integer)}
	 * @param one first int to be compared.
	 * @param two second int to be compared.
	 * @return -1 if the first int is smaller; 0 if both are equal and 1 if the first is larger.
	 */
	public static int compareInt(int one, int two) {
		// The result is always -1, 0 or 1, and no subtraction is done, so int overflow cannot
		// happen.
		return one < two ? -1 : one == two ? 0 : 1;
	}
	
	/***
	 * Signals that one long value primitive is greater than, less than or equal to another.
	 * <p>
	 * This method is easier to use and more efficient than {@link Long#compareTo(Long)}
	 * @param one first long to be compared.
	 * @param two second long to be compared.
	 * @return -1 if the first long is smaller; 0 if both are equal and 1 if the first is larger.
	 */
	public static int compareLong(long one, long two) {
		return one < two ? -1 : one == two ? 0 : 1;
	}

}
