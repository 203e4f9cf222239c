package com.dynatrace.agent.util;

/**
 * Argument-related utility functions.
 *
 */
public class ArgUtils {

	/**
	 * Checks the passed value for {@code null} and throws an exception if it
	 * is a {@code null} value.
	 * 
	 * @param value the value to check
	 * @param name the name of the variable that should be checked
	 * @return the value being checked
	 * @throws NullPointerException if the value is a {@code null} value
	 */
	public static <T> T requireNonNull(T value, String name) {
		if (value == null) {
			// The exception message is only the given name, so callers should pass the parameter
			// name rather than a sentence.
			throw new NullPointerException(name);
		}
		return value;
	}	
}
