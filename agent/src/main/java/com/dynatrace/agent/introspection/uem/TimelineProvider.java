package com.dynatrace.agent.introspection.uem;

/**
 * Time source for timeline calculations.
 */
public interface TimelineProvider {

	/**
	 * Get the current time in milliseconds to provide input for timeline calculations.
	 */
	long getCurrentTimeMillis();
}
