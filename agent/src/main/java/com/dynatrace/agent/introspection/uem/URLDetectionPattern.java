package com.dynatrace.agent.introspection.uem;

/**
 * Wrapper for the detectionPattern part of a detection pattern.
 */
public interface URLDetectionPattern {

	/**
	 * Whether the scheme appears in the string depends on includeScheme.
	 */
	String getUrlString(boolean includeScheme);
	String getHost();
	int getPort();
}
