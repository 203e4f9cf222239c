package com.dynatrace.agent.introspection.uem;

/**
 * Interface for String value matching.
 */
interface StringValueMatcher {

	/**
	 * Checks if given value matches a predefined rules of this implementation.
	 *
	 * @param value to match against
	 * @param logDebug whether to write debug output
	 * @return {@code true} if {@code value} matches rules defined by this object
	 */
	boolean matches(String value, boolean logDebug);
}
