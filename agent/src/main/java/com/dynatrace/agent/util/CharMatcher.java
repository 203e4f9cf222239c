package com.dynatrace.agent.util;

/**
 * Interface that abstracts char matching.
 */
public interface CharMatcher {

	/**
	 * Checks whether a character matches.
	 * 
	 * @param ch the character to check.
	 * @return {@code true} if the character is a match, {@code false} otherwise.
	 */
	boolean matches(char ch);
}
