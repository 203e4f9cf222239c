package com.dynatrace.agent.util;

/**
 * Tests if a value matches a particular configuration.
 *
 * @param <T> the type of the value being matched.
 */
public interface Predicate<T> {
	
	/**
	 * Determines if a value matches a particular configuration.
	 * @param val the value to test.
	 * @return <code>true</code> if the value could be matched.
	 */
	boolean matches(T val);
}
