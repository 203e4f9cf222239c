/*
 * Matches a character only when it is ==-equal to the one fixed at construction.
 */
package com.dynatrace.agent.util;

/**
 * Matches a single, configurable character.
 */
public class SingleCharMatcher implements CharMatcher {
	
	private final char c;
	
	public SingleCharMatcher(char c) {
		this.c = c;
	}
	
	@Override
	public boolean matches(char candidate) {
		return c == candidate;
	}
	
}
