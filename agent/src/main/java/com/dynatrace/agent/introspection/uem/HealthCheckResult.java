/*
 * Lists the health check outcomes, each pairing the string reported as injection failure reason
 * with a numeric code; toString returns the string and getProtoNr the code.
 */
package com.dynatrace.agent.introspection.uem;

/**
 * enumeration with possible health check results.
 *
 */
public enum HealthCheckResult {
	/**
	 * Constant names and reported strings differ in places (OK_BUT_IP_RANGE reports "OK_IPRANGE",
	 * ALREADY_INJECTED_HEADER_FOUND reports "ALREADY_INJECTED"), so name() and toString() are not
	 * interchangeable; codes repeat too (0 for OK and both SPECIAL_ values, 2 for NO_HTML,
	 * INVALID_MIME_TYPE and RESPONSE_BODY_ALREADY_GZIPPED), so a code cannot be mapped back to a
	 * single constant.
	 */
	OK("OK", 0), NO_HTML("NO_HTML", 2), INVALID_MIME_TYPE("INVALID_MIME_TYPE", 2), INVALID_ENCODING("INVALID_ENCODING", 3), CAPTURING_OFF_APP_CONF("CAPTURING_OFF_APP_CONF", 4), CAPTURING_OFF_SENSOR_CONF("CAPTURING_OFF_SENSOR_CONF", 20), INVALID_HTML("INVALID_HTML", 5), OK_BUT_IP_RANGE("OK_IPRANGE", 6), OK_BUT_BROWSER_RESTRICTION("OK_BUT_BROWSER_RESTRICTION", 7), OK_BUT_URL_RESTRICTION(
			"OK_BUT_URL_RESTRICTION", 8), DO_NOT_TRACK("DO_NOT_TRACK", 9), OK_BUT_MANUAL("OK_BUT_INJECTION_MANUAL", 10), NO_SECURE_PATH_FOUND("NO_SECURE_PATH_FOUND", 12), INJECTION_PREVENTED_BY_HEADER("INJECTION_PREVENTED_BY_HEADER", 13), OK_BUT_PERCENTAGE("OK_BUT_PERCENTAGE", 15), INJECTION_PREVENTED_BY_UNSUPPORTED_USER_AGENT(
					"PREVENTED_BY_UNSUPPORTED_USER_AGENT", 16), JS_AGENT_MISSING("JS_AGENT_MISSING", 17), ORIGINAL_RESPONSE_REQUIRED("ORIGINAL_RESPONSE_REQUIRED", 18), SPECIAL_IGNORED_REQUEST("SPECIAL_IGNORED_REQUEST", 0), SPECIAL_WEB_REQUEST(
							"SPECIAL_WEB_REQUEST", 0), ALREADY_INJECTED_HEADER_FOUND("ALREADY_INJECTED", 19), MARKER_LOST_IN_FLUSH("MARKER_LOST_IN_FLUSH", 25), RESPONSE_BODY_ALREADY_GZIPPED("RESPONSE_BODY_ALREADY_GZIPPED", 2), ENVIRONMENT_MISMATCH(
									"ENVIRONMENT_MISMATCH", 21), BLOCKED_BY_INCOMING_COOKIE("BLOCKED_BY_INCOMING_COOKIE", 22), OK_DEFAULT_CONFIG("DEFAULT_CONFIG", 23);

	private final String injectionFailureReason;
	private final int protobufNr;

	private HealthCheckResult(final String resultString, final int protobufNr) {
		this.injectionFailureReason = resultString;
		this.protobufNr = protobufNr;
	}

	/**
	 * returns the string, which can be used for reporting to the server under the
	 * "injection failure reason"
	 */
	@Override
	public String toString() {
		// Replaces the default enum name, so string concatenation and logging show the reported
		// string.
		return injectionFailureReason;
	}

	public final int getProtoNr() {
		return protobufNr;
	}
}
