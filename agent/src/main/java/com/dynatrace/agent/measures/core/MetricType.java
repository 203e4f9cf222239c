package com.dynatrace.agent.measures.core;

/**
 * Kind of value a measurement carries; NONE is the default for plugin measurements and
 * subscriptions.
 */
public enum MetricType {

	NONE,

	/**
	 * Metrics of this type represent a gauge.
	 */
	GAUGE,

	/**
	 * Metrics of this type represent a delta of a count.
	 */
	COUNT_DELTA;
}
