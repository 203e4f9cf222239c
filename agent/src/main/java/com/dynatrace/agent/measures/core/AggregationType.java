package com.dynatrace.agent.measures.core;

/**
 * How the samples of one interval are combined into a single value.
 */
public enum AggregationType {

	/**
	 * Sums all values of the local measurements
	 */
	SUM,

	/**
	 * The arithmetic mean of all values of the local measurements
	 */
	AVG,

	/**
	 * The maximum value of all local values
	 */
	MAX,

	/**
	 * The minimum value of all local values
	 */
	MIN;
}
