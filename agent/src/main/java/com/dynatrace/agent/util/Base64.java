package com.dynatrace.agent.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 (RFC 4648, standard alphabet) of UTF-8 text.
 */
public final class Base64 {

	private Base64() {
	}

	public static String encodeString(String text) {
		// A null text throws NullPointerException. Example: "hi" encodes to "aGk=".
		return java.util.Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * @throws IllegalArgumentException if the text isn't valid Base64
	 */
	public static String decodeString(String encoded) {
		return new String(java.util.Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
	}

	/**
	 * Like {@link #encodeString(String)}, without the trailing '=' padding.
	 */
	public static String encodeStringNoPadding(String text) {
		// Example: "hi" gives "aGk".
		return java.util.Base64.getEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Decodes text with or without the trailing '=' padding.
	 *
	 * @throws IllegalArgumentException if the text isn't valid Base64
	 */
	public static String decodeStringNoPadding(String encoded) {
		// The basic decoder accepts input with or without padding, so this is the same call as
		// decodeString.
		return new String(java.util.Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
	}
}
