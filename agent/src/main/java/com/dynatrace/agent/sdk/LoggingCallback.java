/*
 * Receives warning and error messages as plain strings.
 */
package com.dynatrace.agent.sdk;

public interface LoggingCallback {

	void warn(String message);

	void error(String message);

}
