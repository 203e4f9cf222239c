package com.dynatrace.agent.util;

/**
 * Null-safe object helpers.
 */
public final class Objects {

	private Objects() {
	}

	/**
	 * @return the first argument unless it is {@code null}, else the second
	 */
	public static <T> T firstNonNull(T first, T second) {
		// The second may itself be null, and then null is returned.
		return first != null ? first : second;
	}

	/**
	 * @return the argument
	 * @throws NullPointerException if it is {@code null}
	 */
	public static <T> T checkNotNull(T obj) {
		if (obj == null) {
			throw new NullPointerException();
		}
		return obj;
	}

	/**
	 * @return the argument
	 * @throws NullPointerException with the message if it is {@code null}
	 */
	public static <T> T checkNotNull(T obj, String message) {
		if (obj == null) {
			throw new NullPointerException(message);
		}
		return obj;
	}

	/**
	 * @return whether both are {@code null} or equal
	 */
	public static boolean isEqual(Object a, Object b) {
		// The identity check also covers both being null. Otherwise a's equals decides, so the
		// argument order matters for an equals that isn't symmetric.
		return a == b || (a != null && a.equals(b));
	}
}
