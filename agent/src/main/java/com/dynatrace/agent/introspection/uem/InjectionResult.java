package com.dynatrace.agent.introspection.uem;

/**
 * Enum for reflecting the result of an injection.
 *
 */
public enum InjectionResult {
	/**
	 * Injection was done successfully.
	 */
	OK,
	/**
	 * Marker could not be determined beforehand but the injection was still
	 * performed.
	 */
	NOK_BUT_IGNORING_RESTRICTIONS,
	/**
	 * no injection due to failed prerequisite checks.
	 */
	NOK
}
